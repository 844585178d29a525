/*
 * Records what was found about one CPK in a patch source: its inner name and source path, two
 * sizes, a block count with a start block and a consecutive flag, a variant number, and listed and
 * priority fields that the single constructor fixes to false and null. Equality and hashing span
 * all ten fields, including those two fixed ones, so two candidates match only when every field
 * matches.
 */
package app.archive;

import app.util.Checks;
import org.jetbrains.annotations.NotNull;

/** A CPK found in a patch source. */
public final class CpkCandidate {
    @NotNull
    public final String innerName;

    @NotNull
    public final String sourcePath;

    public final long outerSize;

    public final long size;
    public final int blocks;

    public final int startBlock;
    public final boolean consecutive;
    public final int variant;
    public final boolean listed;

    /**
     * Boxed so it can hold null; hashCode maps null to 0 and equals compares it through
     * Checks.areEqual.
     */
    public final Integer priority;

    public CpkCandidate(@NotNull String innerName, @NotNull String sourcePath, long outerSize, long size, int blocks,
                        int startBlock, boolean consecutive, int variant) {
        this.innerName = innerName;
        this.sourcePath = sourcePath;
        this.outerSize = outerSize;
        this.size = size;
        this.blocks = blocks;
        this.startBlock = startBlock;
        this.consecutive = consecutive;
        this.variant = variant;
        // always unlisted and without a priority when built here
        this.listed = false;
        this.priority = null;
    }

    @Override
    @NotNull
    public String toString() {
        return "CpkCandidate(innerName=" + this.innerName + ", sourcePath=" + this.sourcePath + ", outerSize=" + this.outerSize
                + ", size=" + this.size + ", blocks=" + this.blocks + ", startBlock=" + this.startBlock + ", consecutive=" + this.consecutive
                + ", variant=" + this.variant + ", listed=" + this.listed + ", priority=" + this.priority + ")";
    }

    @Override
    public int hashCode() {
        // Folds fields in declaration order as result = result * 31 + field hash; e.g. an
        // innerName hash of 1 and a sourcePath hash of 2 give (1 * 31 + 2) * 31 = 1023 before
        // outerSize is added.
        int result = this.innerName.hashCode();
        result = (result * 31 + this.sourcePath.hashCode()) * 31;
        result = (result + Long.hashCode(this.outerSize)) * 31;
        result = (result + Long.hashCode(this.size)) * 31;
        result = (result + Integer.hashCode(this.blocks)) * 31;
        result = (result + Integer.hashCode(this.startBlock)) * 31;
        result = (result + Boolean.hashCode(this.consecutive)) * 31;
        result = (result + Integer.hashCode(this.variant)) * 31;
        result = (result + Boolean.hashCode(this.listed)) * 31;
        // The last field is added without a trailing multiply by 31, and a null priority
        // contributes 0.
        result = result + (this.priority == null ? 0 : this.priority.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof CpkCandidate)) {
            return false;
        } else {
            CpkCandidate that = (CpkCandidate) other;
            // Compares the same fields in the same order as hashCode and stops at the first
            // mismatch, so objects that are equal here also produce the same hash.
            if (!Checks.areEqual(this.innerName, that.innerName)) {
                return false;
            } else if (!Checks.areEqual(this.sourcePath, that.sourcePath)) {
                return false;
            } else if (this.outerSize != that.outerSize) {
                return false;
            } else if (this.size != that.size) {
                return false;
            } else if (this.blocks != that.blocks) {
                return false;
            } else if (this.startBlock != that.startBlock) {
                return false;
            } else if (this.consecutive != that.consecutive) {
                return false;
            } else if (this.variant != that.variant) {
                return false;
            } else if (this.listed != that.listed) {
                return false;
            } else if (!Checks.areEqual(this.priority, that.priority)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
