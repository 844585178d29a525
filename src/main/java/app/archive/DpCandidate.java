/*
 * Records one DPFILELIST found in a patch source: its source path and inner name, its size and
 * SHA-256 text, its block count, start block and consecutive flag, and the list of entries read
 * from it. Equality and hashing span all eight fields. The entries list is compared element by
 * element and in order, so the same file with its entries in another order does not count as
 * equal.
 */
package app.archive;

import java.util.ArrayList;
import org.jetbrains.annotations.NotNull;

/** A DPFILELIST found in a patch source. */
public final class DpCandidate {
    @NotNull
    public final String sourcePath;

    @NotNull
    public final String innerName;
    public final long size;
    @NotNull
    public final String sha256;
    public final int blocks;
    public final int startBlock;
    public final boolean consecutive;

    /**
     * Kept as the list the caller passed, with no copy, so a later change to that list also
     * changes this candidate's hash and equality.
     */
    public final ArrayList entries;

    public DpCandidate(@NotNull String sourcePath, @NotNull String innerName, long size, @NotNull String sha256,
                       int blocks, int startBlock, boolean consecutive, ArrayList entries) {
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
    @NotNull
    public String toString() {
        return "DpCandidate(sourcePath=" + this.sourcePath + ", innerName=" + this.innerName + ", size=" + this.size + ", sha256="
                + this.sha256 + ", blocks=" + this.blocks + ", startBlock=" + this.startBlock + ", consecutive=" + this.consecutive
                + ", entries=" + this.entries + ")";
    }

    @Override
    public int hashCode() {
        // Uses the same multiply-by-31 fold as the other value types, in field order, with entries
        // added last and no final multiply.
        int result = this.sourcePath.hashCode();
        result = (result * 31 + this.innerName.hashCode()) * 31;
        result = (result + Long.hashCode(this.size)) * 31;
        result = (result + this.sha256.hashCode()) * 31;
        result = (result + Integer.hashCode(this.blocks)) * 31;
        result = (result + Integer.hashCode(this.startBlock)) * 31;
        result = (result + Boolean.hashCode(this.consecutive)) * 31;
        // ArrayList's hash depends on each element's hash and on their order, which matches the
        // order-sensitive equals below.
        result = result + this.entries.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DpCandidate)) {
            return false;
        } else {
            DpCandidate that = (DpCandidate) other;
            // Calls equals directly on this object's sourcePath, innerName, sha256 and entries, so
            // those four must be non-null on the receiver.
            if (!this.sourcePath.equals(that.sourcePath)) {
                return false;
            } else if (!this.innerName.equals(that.innerName)) {
                return false;
            } else if (this.size != that.size) {
                return false;
            } else if (!this.sha256.equals(that.sha256)) {
                return false;
            } else if (this.blocks != that.blocks) {
                return false;
            } else if (this.startBlock != that.startBlock) {
                return false;
            } else if (this.consecutive != that.consecutive) {
                return false;
            } else if (!this.entries.equals(that.entries)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
