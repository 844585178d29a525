/*
 * Turns bytes into lowercase hexadecimal text, two digits per byte, high nibble first.
 */
package app.install;

public abstract class Hex {
    public static final char[] digits = "0123456789abcdef".toCharArray();

    public static final String encode(byte[] bs) {
        char[] cArr;
        StringBuilder sb = new StringBuilder(bs.length * 2);
        int length = bs.length;
        for (int i = 0; i < length; i++) {
            byte b = bs[i];
            cArr = digits;
            // Masking with 255 undoes sign extension, so byte -1 gives index 15 for the high digit
            // and encodes as ff.
            sb.append(cArr[(b & 255) >>> 4]);
            sb.append(cArr[b & 15]);
        }
        String sb2 = sb.toString();
        return sb2;
    }
}
