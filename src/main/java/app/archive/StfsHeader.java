/*
 * An immutable value holding what was read from an STFS package header. It keeps the magic string,
 * hash layout, content type, metadata version, title id, display name, block separation, file
 * table location and size, allocated block count and the list of file table entries. StfsPackage
 * reads layout to locate blocks and level-0 records, allocatedBlocks to bound chain links, and
 * entries to find files by name. equals and hashCode cover every field, the entries list included,
 * so comparing two headers also compares their whole file tables.
 */
package app.archive;

import kotlin.jvm.internal.Intrinsics;

/// The parsed header of an STFS package and its file table entries.
public final class StfsHeader {
    public final String magic;

    /**
     * Passed to level0Base and to PatchSupport.blockOffset, so it decides where every block and
     * hash record is read from.
     */
    public final HashLayout layout;

    public final long contentType;

    public final long metadataVersion;

    public final long titleId;

    public final String displayName;

    public final int blockSeparation;

    /// Block count of the file table.
    public final int fileTableBlocks;

    public final int fileTableBlock;

    /**
     * The upper bound for chain links: nextBlock rejects a next block at or above this count.
     */
    public final long allocatedBlocks;

    /**
     * A raw ArrayList whose items StfsPackage casts to StfsEntry; the reference is kept as given,
     * so later changes to that list show through this header.
     */
    public final java.util.ArrayList entries;

    public StfsHeader(String magic, HashLayout layout, long contentType, long metadataVersion, long titleId, String displayName, int blockSeparation, int fileTableBlocks, int fileTableBlock, long allocatedBlocks, java.util.ArrayList entries) {
        // Only displayName is checked here; hashCode and equals dereference magic, layout and
        // entries, so those are expected to be non-null.
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        this.magic = magic;
        this.layout = layout;
        this.contentType = contentType;
        this.metadataVersion = metadataVersion;
        this.titleId = titleId;
        this.displayName = displayName;
        this.blockSeparation = blockSeparation;
        this.fileTableBlocks = fileTableBlocks;
        this.fileTableBlock = fileTableBlock;
        this.allocatedBlocks = allocatedBlocks;
        this.entries = entries;
    }

    public java.lang.String toString() {
        return "StfsHeader(magic=" + magic + ", layout=" + layout + ", contentType=" + String.valueOf(contentType) + ", metadataVersion=" + String.valueOf(metadataVersion) + ", titleId=" + String.valueOf(titleId) + ", displayName=" + displayName + ", blockSeparation=" + String.valueOf(blockSeparation) + ", fileTableBlocks=" + String.valueOf(fileTableBlocks) + ", fileTableBlock=" + String.valueOf(fileTableBlock) + ", allocatedBlocks=" + String.valueOf(allocatedBlocks) + ", entries=" + String.valueOf(entries) + ")";
    }

    public int hashCode() {
        int result = magic.hashCode();
        result = result * 31 + layout.hashCode();
        result = result * 31 + Long.hashCode(contentType);
        result = result * 31 + Long.hashCode(metadataVersion);
        result = result * 31 + Long.hashCode(titleId);
        result = result * 31 + displayName.hashCode();
        result = result * 31 + Integer.hashCode(blockSeparation);
        result = result * 31 + Integer.hashCode(fileTableBlocks);
        result = result * 31 + Integer.hashCode(fileTableBlock);
        result = result * 31 + Long.hashCode(allocatedBlocks);
        result = result * 31 + entries.hashCode();
        return result;
    }

    public boolean equals(java.lang.Object other) {
        if (this == other) return true;
        if (!(other instanceof StfsHeader)) return false;
        StfsHeader rhs = (StfsHeader) other;
        if (!magic.equals(rhs.magic)) return false;
        if (layout != rhs.layout) return false;
        if (contentType != rhs.contentType) return false;
        if (metadataVersion != rhs.metadataVersion) return false;
        if (titleId != rhs.titleId) return false;
        if (!Intrinsics.areEqual(displayName, rhs.displayName)) return false;
        if (blockSeparation != rhs.blockSeparation) return false;
        if (fileTableBlocks != rhs.fileTableBlocks) return false;
        if (fileTableBlock != rhs.fileTableBlock) return false;
        if (allocatedBlocks != rhs.allocatedBlocks) return false;
        if (!entries.equals(rhs.entries)) return false;
        return true;
    }
}
