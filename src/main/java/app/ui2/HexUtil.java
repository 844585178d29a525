/*
 * Converts bytes to a lowercase hex string, two digits per byte, in array order.
 */
package app.ui2;

import kotlin.jvm.internal.Intrinsics;

public abstract class HexUtil {

    public static final char[] HEX_DIGITS;

    static {
        char[] charArray = "0123456789abcdef".toCharArray();
        Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
        HEX_DIGITS = charArray;
    }

    public static final String toHex(byte[] bArr) {
        StringBuilder sb = new StringBuilder(bArr.length * 2);
        for (byte b : bArr) {
            // Masking with 255 drops sign extension: byte -85 becomes 171, whose high nibble 10
            // and low nibble 11 give "ab".
            int i = b & 255;
            char[] cArr = HEX_DIGITS;
            sb.append(cArr[i >>> 4]);
            sb.append(cArr[i & 15]);
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return sb2;
    }
}
