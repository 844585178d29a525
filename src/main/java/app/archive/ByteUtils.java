package app.archive;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Byte helpers: integer reads out of a byte array, SHA-1 and hex encoding. */
public abstract class ByteUtils {

    /** Reads a 32-bit big-endian unsigned integer at `at`. */
    public static final long readUint32BE(byte[] bytes, int at) {
        // Widening to long keeps values at or above 2^31 positive; bytes FF FF FF FF give
        // 4294967295.
        return ((long) (bytes[at] & 0xFF) << 24)
                | ((long) (bytes[at + 1] & 0xFF) << 16)
                | ((long) (bytes[at + 2] & 0xFF) << 8)
                | (bytes[at + 3] & 0xFFL);
    }

    /** Reads a 32-bit little-endian unsigned integer at `at`; bytes 50 00 00 00 give 80. */
    public static final long readUint32(byte[] bytes, int at) {
        return (bytes[at] & 0xFFL)
                | ((long) (bytes[at + 1] & 0xFF) << 8)
                | ((long) (bytes[at + 2] & 0xFF) << 16)
                | ((long) (bytes[at + 3] & 0xFF) << 24);
    }

    /** Reads a 24-bit little-endian unsigned integer at `at`. */
    public static final int readUint24BE(byte[] bytes, int at) {
        // The byte at `at` is the lowest; bytes 01 02 03 give 0x030201 = 197121.
        return (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8) | ((bytes[at + 2] & 0xFF) << 16);
    }

    /** The SHA-1 digest of `bytes`. */
    public static final byte[] sha1(byte[] bytes) throws NoSuchAlgorithmException {
        // Each call gets its own MessageDigest, so calls share no digest state.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] result = md.digest(bytes);
        return result;
    }

    public static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /** Lowercase hex, two characters per byte. */
    public static final String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps negative bytes to 0..255, so byte 0xAB gives "ab" rather than a
            // sign-extended value.
            int value = bytes[i] & 0xFF;
            chars[i * 2] = hexDigits[value >>> 4];
            chars[i * 2 + 1] = hexDigits[value & 0x0F];
        }
        return new String(chars);
    }
}
