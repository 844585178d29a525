/*
 * An immutable value for one STFS file table record: its index, name, raw flags, two decoded
 * flags, block count, first block, parent and byte size. StfsPackage uses start, blocks,
 * consecutive and size to walk an entry's data. It uses directory to refuse reads and to skip
 * records in findEntry. Equality and hashing compare all nine fields.
 */
package app.archive;

import kotlin.jvm.internal.Intrinsics;

/// One record of the STFS file table.
public final class StfsEntry {
    public final int index;

    public final String name;

    /// The raw flags bitfield.
    public final int flags;

    /// Data blocks are stored sequentially from `start` instead of chaining through the
    /// level-0 tables.
    public final boolean consecutive;

    public final boolean directory;

    /// The block count as stored.
    public final int blocks;

    /**
     * The first data block; readFile and copyEntry begin here, then either add one or follow
     * nextBlock, depending on consecutive.
     */
    public final int start;

    public final int parent;

    /**
     * The byte length. Readers take min(4096, remaining) bytes from each block, so size 5000 spans
     * two blocks of 4096 and 904 bytes.
     */
    public final long size;

    public StfsEntry(int index, String name, int flags, boolean consecutive, boolean directory, int blocks, int start, int parent, long size) {
        this.index = index;
        this.name = name;
        this.flags = flags;
        this.consecutive = consecutive;
        this.directory = directory;
        this.blocks = blocks;
        this.start = start;
        this.parent = parent;
        this.size = size;
    }

    public String toString() {
        return "StfsEntry(index=" + this.index + ", name=" + this.name + ", flags=" + this.flags
                + ", consecutive=" + this.consecutive + ", directory=" + this.directory
                + ", blocks=" + this.blocks + ", start=" + this.start + ", parent=" + this.parent
                + ", size=" + this.size + ")";
    }

    /**
     * Folds the fields in declaration order with multiplier 31 and covers the same nine fields
     * that equals compares.
     */
    public int hashCode() {
        return (((((((((((((((Integer.hashCode(this.index) * 31) + this.name.hashCode()) * 31)
                + Integer.hashCode(this.flags)) * 31) + Boolean.hashCode(this.consecutive)) * 31)
                + Boolean.hashCode(this.directory)) * 31) + Integer.hashCode(this.blocks)) * 31)
                + Integer.hashCode(this.start)) * 31) + Integer.hashCode(this.parent)) * 31)
                + Long.hashCode(this.size);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StfsEntry)) {
            return false;
        }
        StfsEntry rhs = (StfsEntry) other;
        if (this.index != rhs.index) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, rhs.name)) {
            return false;
        }
        if (this.flags != rhs.flags) {
            return false;
        }
        if (this.consecutive != rhs.consecutive) {
            return false;
        }
        if (this.directory != rhs.directory) {
            return false;
        }
        if (this.blocks != rhs.blocks) {
            return false;
        }
        if (this.start != rhs.start) {
            return false;
        }
        if (this.parent != rhs.parent) {
            return false;
        }
        if (this.size != rhs.size) {
            return false;
        }
        return true;
    }
}
