package text;

import java.util.List;
import kotlin.text.StringsKt;

/**
 * Kotlin string tests and edits under the names the code calls them by.
 */
public final class StringChecks {

    private StringChecks() {
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) { return StringsKt.endsWith(s, suffix, ignoreCase); }

    public static boolean startsWith(String s, String prefix) { return s.startsWith(prefix); }

    /** The string without its first n characters (note: the count comes first). */
    public static String dropFirst(int n, String s) { return StringsKt.drop(s, n); }

    public static String replace(String s, char oldChar, char newChar) { return s.replace(oldChar, newChar); }

    public static String replaceChar(String s, char oldChar, char newChar) { return s.replace(oldChar, newChar); }

    public static String replaceText(String s, String oldText, String newText) { return StringsKt.replace(s, oldText, newText, false); }

    public static boolean isBlank(CharSequence s) { return StringsKt.isBlank(s); }

    public static CharSequence trim(CharSequence s) { return StringsKt.trim(s); }

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    public static boolean contentEquals(CharSequence a, CharSequence b) { return StringsKt.contentEquals(a, b); }

    public static String removeSuffix(String s, String suffix) { return StringsKt.removeSuffix(s, suffix); }

    public static String removePrefix(String s, String prefix) { return StringsKt.removePrefix(s, prefix); }

    /** Kotlin's split with its defaults; the last two arguments are the unused default placeholders. */
    public static List<String> split(CharSequence s, char[] delimiters, int unused, int mask) { return StringsKt.split(s, delimiters, false, 0); }
}
