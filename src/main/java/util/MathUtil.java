package util;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;

/**
 * Kotlin comparison, range, closing and small collection functions under the names the code calls them by.
 */
public final class MathUtil {

    private MathUtil() {
    }

    public static <T extends Comparable<?>> int compareValues(T a, T b) { return ComparisonsKt.compareValues(a, b); }

    /** Closes after a use block, keeping the block's failure (if any) as the primary one. */
    public static void closeFinally(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }

    public static void closeSuppressing(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }

    public static int checkRadix(int radix) { return CharsKt.checkRadix(radix); }

    public static <T> List<T> singleton(T value) { return CollectionsKt.listOf(value); }

    public static <T> List<T> labelFor(T value) { return CollectionsKt.listOf(value); }

    /** The value, or the default where the value lies below it (a negative count reads as 0). */
    public static long valueOrDefault(long value, long minimum) { return RangesKt.coerceAtLeast(value, minimum); }

    /** from until to: the end is exclusive. */
    public static IntRange range(int from, int to) { return RangesKt.until(from, to); }

    public static long copyTo(InputStream in, OutputStream out, int bufferSize) { return ByteStreamsKt.copyTo(in, out, bufferSize); }

    public static float clamp(float value, float min, float max) { return RangesKt.coerceIn(value, min, max); }

    public static int clamp(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }

    public static int coerceIn(int value, int min, int max) { return RangesKt.coerceIn(value, min, max); }

    public static long coerceAtLeast(long value, long minimum) { return RangesKt.coerceAtLeast(value, minimum); }

    @SafeVarargs
    public static <T> Set<T> setOf(T... values) { return SetsKt.setOf(values); }
}
