/*
 * Holds one parsed level-0 hash record, which StfsPackage.readLevel0Entry builds from a 24-byte
 * slot: 20 bytes of SHA-1, one status byte and a 3-byte big-endian next block.
 */
package app.archive;

/// One level-0 hash table record: a block's SHA-1, its status and the next block in its chain.
public final class Level0Entry {
    /**
     * Compared with Arrays.equals and Arrays.hashCode, so two entries with equal digests in
     * different arrays are equal.
     */
    public final byte[] sha1;

    public final int status;

    /**
     * A 24-bit value; StfsPackage.nextBlock treats 16777215 (0xFFFFFF) as the end of a chain.
     */
    public final int nextBlock;

    public Level0Entry(byte[] sha1, int status, int nextBlock) {
        this.sha1 = sha1;
        this.status = status;
        this.nextBlock = nextBlock;
    }

    public boolean equals(java.lang.Object other) {
        if (this == other) return true;
        if (!(other instanceof Level0Entry)) return false;
        Level0Entry rhs = (Level0Entry) other;
        if (!java.util.Arrays.equals(sha1, rhs.sha1)) return false;
        if (status != rhs.status) return false;
        if (nextBlock != rhs.nextBlock) return false;
        return true;
    }

    public int hashCode() {
        int result = java.util.Arrays.hashCode(sha1);
        result = result * 31 + Integer.hashCode(status);
        result = result * 31 + Integer.hashCode(nextBlock);
        return result;
    }

    public java.lang.String toString() {
        return "L0Entry(sha1=" + java.util.Arrays.toString(sha1) + ", status=" + String.valueOf(status) + ", nextBlock=" + String.valueOf(nextBlock) + ")";
    }
}
