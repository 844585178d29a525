/*
 * Immutable plan for placing one CPK from a patch source: its inner name and source path, two
 * sizes, a block count and start block, a consecutive flag, a variant, an optional priority and a
 * listed flag. The lower-cased key is computed once in the constructor for priority lookups.
 * equals and hashCode cover the same ten fields in the same order and leave out key, which is safe
 * because key derives only from innerName, so equal plans always have equal keys and equal hashes.
 */
package app.archive;

import app.prefs.HashStringUtils;
import app.util.Checks;

public final class PlannedCpk {
    public final String innerName;
    public final String sourcePath;
    public final long outerSize;
    public final long size;
    public final int blocks;
    public final int startBlock;
    public final boolean consecutive;
    public final int variant;
    /**
     * Boxed so it can be absent; equals uses Checks.areEqual and hashCode counts null as 0.
     */
    public final Integer priority;
    public final boolean listed;
    /** The inner name lower-cased with Locale.US, as the DpFileList priorities are keyed. */
    public final String key;

    public PlannedCpk(String innerName, String sourcePath, long outerSize, long size,
                      int blocks, int startBlock, boolean consecutive, int variant,
                      Integer priority, boolean listed) {
        this.innerName = innerName;
        this.sourcePath = sourcePath;
        this.outerSize = outerSize;
        this.size = size;
        this.blocks = blocks;
        this.startBlock = startBlock;
        this.consecutive = consecutive;
        this.variant = variant;
        this.priority = priority;
        this.listed = listed;
        this.key = innerName.toLowerCase(java.util.Locale.US);
    }

    /**
     * key is not compared, since two plans with the same innerName always produce the same key.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof PlannedCpk))
            return false;
        PlannedCpk otherEntry = (PlannedCpk) other;
        if (!Checks.areEqual(this.innerName, otherEntry.innerName))
            return false;
        if (!Checks.areEqual(this.sourcePath, otherEntry.sourcePath))
            return false;
        if (this.outerSize != otherEntry.outerSize)
            return false;
        if (this.size != otherEntry.size)
            return false;
        if (this.blocks != otherEntry.blocks)
            return false;
        if (this.startBlock != otherEntry.startBlock)
            return false;
        if (this.consecutive != otherEntry.consecutive)
            return false;
        if (this.variant != otherEntry.variant)
            return false;
        if (!Checks.areEqual(this.priority, otherEntry.priority))
            return false;
        if (this.listed != otherEntry.listed)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // innerName is dereferenced directly here, matching the constructor's own need for a
        // non-null innerName.
        int res = this.innerName.hashCode();
        res = HashStringUtils.hashString(this.sourcePath, res * 31, 31);
        res = HashStringUtils.hashLong(this.outerSize, res, 31);
        res = HashStringUtils.hashLong(this.size, res, 31);
        res = HashStringUtils.hashInt(this.blocks, res, 31);
        res = HashStringUtils.hashInt(this.startBlock, res, 31);
        res = HashStringUtils.hashBoolean(res, 31, this.consecutive);
        res = HashStringUtils.hashInt(this.variant, res, 31);
        // A null priority adds 0 before the multiply by 31, so a null priority and a priority that
        // hashes to 0 hash alike; equals still tells them apart.
        res = (res + (this.priority == null ? 0 : this.priority.hashCode())) * 31;
        return res + Boolean.hashCode(this.listed);
    }

    @Override
    public String toString() {
        return "PlannedCpk(innerName=" + this.innerName + ", sourcePath=" + this.sourcePath
                + ", outerSize=" + this.outerSize + ", size=" + this.size
                + ", blocks=" + this.blocks + ", startBlock=" + this.startBlock
                + ", consecutive=" + this.consecutive + ", variant=" + this.variant
                + ", priority=" + this.priority + ", listed=" + this.listed + ")";
    }
}
