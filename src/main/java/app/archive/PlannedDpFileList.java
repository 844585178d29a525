/*
 * Immutable plan for one DpFileList file taken from a patch source: its source path, inner name,
 * size, SHA-256 string, block placement and a list of entries. Unlike the other plan types, equals
 * and hashCode call methods on the reference fields directly, so sourcePath, innerName, sha256 and
 * entries must be non-null on the receiver or comparing and hashing throw NullPointerException.
 */
package app.archive;

import app.prefs.HashStringUtils;

public final class PlannedDpFileList {
    public final String sourcePath;
    public final String innerName;
    public final long size;
    public final String sha256;
    public final int blocks;
    public final int startBlock;
    public final boolean consecutive;
    /**
     * The constructor stores the caller's list itself, so later changes to that list show up in
     * equals, hashCode and toString.
     */
    public final java.util.ArrayList entries;

    public PlannedDpFileList(String sourcePath, String innerName, long size, String sha256,
                             int blocks, int startBlock, boolean consecutive,
                             java.util.ArrayList entries) {
        this.sourcePath = sourcePath;
        this.innerName = innerName;
        this.size = size;
        this.sha256 = sha256;
        this.blocks = blocks;
        this.startBlock = startBlock;
        this.consecutive = consecutive;
        this.entries = entries;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof PlannedDpFileList))
            return false;
        PlannedDpFileList otherList = (PlannedDpFileList) other;
        // Only the receiver's field is dereferenced, so a null field on the other object just
        // yields false.
        if (!this.sourcePath.equals(otherList.sourcePath))
            return false;
        if (!this.innerName.equals(otherList.innerName))
            return false;
        if (this.size != otherList.size)
            return false;
        if (!this.sha256.equals(otherList.sha256))
            return false;
        if (this.blocks != otherList.blocks)
            return false;
        if (this.startBlock != otherList.startBlock)
            return false;
        if (this.consecutive != otherList.consecutive)
            return false;
        // List equality is element by element in order, so the same entries in a different order
        // make the plans unequal.
        if (!this.entries.equals(otherList.entries))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int res = this.sourcePath.hashCode();
        res = HashStringUtils.hashString(this.innerName, res * 31, 31);
        res = HashStringUtils.hashLong(this.size, res, 31);
        res = HashStringUtils.hashString(this.sha256, res, 31);
        res = HashStringUtils.hashInt(this.blocks, res, 31);
        res = HashStringUtils.hashInt(this.startBlock, res, 31);
        res = HashStringUtils.hashBoolean(res, 31, this.consecutive);
        // The list's own hash is added last; it reflects element order, matching how equals
        // compares the list.
        return res + this.entries.hashCode();
    }

    @Override
    public String toString() {
        return "PlannedDpFileList(sourcePath=" + this.sourcePath + ", innerName=" + this.innerName
                + ", size=" + this.size + ", sha256=" + this.sha256 + ", blocks=" + this.blocks
                + ", startBlock=" + this.startBlock + ", consecutive=" + this.consecutive
                + ", entries=" + this.entries + ")";
    }
}
