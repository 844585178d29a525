package text;

import kotlin.text.StringsKt;

/**
 * Kotlin's lenient number parsing: null where the text is not a number.
 */
public final class NumberParsing {

    private NumberParsing() {
    }

    public static Integer parseIntOrNull(String s) { return StringsKt.toIntOrNull(s); }

    public static Long parseLongOrNull(String s) { return StringsKt.toLongOrNull(s); }

    public static Long toLongOrNull(String s) { return StringsKt.toLongOrNull(s); }
}
