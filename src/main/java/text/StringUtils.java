package text;

import java.util.List;
import kotlin.text.StringsKt;

/**
 * Kotlin string functions under the names the code calls them by.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static CharSequence trim(CharSequence s) { return StringsKt.trim(s); }

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    public static boolean isBlank(CharSequence s) { return StringsKt.isBlank(s); }

    public static String padEnd(String s, int length, char pad) { return StringsKt.padEnd(s, length, pad); }

    public static String padStart(String s, int length, char pad) { return StringsKt.padStart(s, length, pad); }

    /** The first n characters (note: the count comes first). */
    public static String take(int n, String s) { return StringsKt.take(s, n); }

    /** Kotlin's split with its defaults; the last two arguments are the unused default placeholders. */
    public static List<String> split(CharSequence s, char[] delimiters, int unused, int mask) { return StringsKt.split(s, delimiters, false, 0); }

    public static String substringAfterLast(String s, char delimiter, String missing) { return StringsKt.substringAfterLast(s, delimiter, missing); }

    public static String trimEnd(String s, char c) { return StringsKt.trimEnd(s, c); }

    public static String trimChars(String s, char a, char b) { return StringsKt.trim(s, a, b); }

    /** The name without its last extension. */
    public static String stripExtension(String s) { return StringsKt.substringBeforeLast(s, '.', s); }

    public static String stripExtensionOr(String s, String missing) { return StringsKt.substringBeforeLast(s, '.', missing); }

    public static boolean startsWith(String s, String prefix) { return s.startsWith(prefix); }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) { return StringsKt.endsWith(s, suffix, ignoreCase); }

    public static List<String> lines(CharSequence s) { return StringsKt.lines(s); }

    public static String removePrefix(String s, String prefix) { return StringsKt.removePrefix(s, prefix); }
}
