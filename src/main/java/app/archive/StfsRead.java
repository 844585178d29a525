/*
 * Immutable value holding the byte count, block count and SHA-1 text from reading one STFS file,
 * with value equality over all three.
 */
package app.archive;

import java.util.Objects;

/** The outcome of reading one STFS file. */
public final class StfsRead {

    /** Bytes read. */
    public final long bytes;
    /** Blocks read. */
    public final int blocks;
    /** SHA-1 of the bytes read. */
    public final String sha1;

    /**
     * Arguments come in the order blocks, bytes, sha1, which differs from the field order.
     */
    public StfsRead(int blocks, long bytes, String sha1) {
        this.bytes = bytes;
        this.blocks = blocks;
        this.sha1 = sha1;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StfsRead)) {
            return false;
        }
        StfsRead other = (StfsRead) o;
        return bytes == other.bytes
                && blocks == other.blocks
                && Objects.equals(sha1, other.sha1);
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares, so equal results hash alike; a null
        // sha1 hashes as 0.
        int result = Long.hashCode(bytes);
        result = result * 31 + Integer.hashCode(blocks);
        result = result * 31 + Objects.hashCode(sha1);
        return result;
    }

    @Override
    public final String toString() {
        return "StfsRead(bytes=" + bytes + ", blocks=" + blocks + ", sha1=" + sha1 + ")";
    }
}
