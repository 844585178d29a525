/*
 * Records one save found in a patch source. It holds the slot and source path, the size and
 * SHA-256 text of the outer file and of its data bin, a SavePayload, an optional dataInfName and
 * dataPngSize, and a list of copies. The constructor passes slot and outerSha256 to
 * Checks.checkNotNullParameter and stores the other values as given. Equality and hashing cover
 * all ten fields.
 */
package app.archive;

import app.util.Checks;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/** A save found in a patch source. */
public final class SaveCandidate {
    @NotNull
    public final DirectoryKind slot;

    @NotNull
    public final String sourcePath;

    public final long outerSize;

    @NotNull
    public final String outerSha256;

    public final long dataBinSize;

    @NotNull
    public final String dataBinSha256;

    @NotNull
    public final SavePayload payload;

    /**
     * Nullable: hashCode maps a null name to 0, and equals compares it through Checks.areEqual.
     */
    public final String dataInfName;

    /**
     * Boxed Long so it can be null; a null size hashes as 0.
     */
    public final Long dataPngSize;

    /**
     * Stored without a copy. Equality on it goes through Checks.areEqual, and its hash is taken
     * directly, so it must be non-null.
     */
    @NotNull
    public final List copies;

    public SaveCandidate(@NotNull DirectoryKind slot, @NotNull String sourcePath, long outerSize,
                         @NotNull String outerSha256, long dataBinSize, @NotNull String dataBinSha256,
                         @NotNull SavePayload payload, String dataInfName, Long dataPngSize,
                         @NotNull List copies) {
        // The other @NotNull parameters are stored unchecked, and hashCode calls methods on
        // sourcePath, dataBinSha256, payload and copies, which must therefore be non-null.
        Checks.checkNotNullParameter(slot, "slot");
        Checks.checkNotNullParameter(outerSha256, "outerSha256");
        this.slot = slot;
        this.sourcePath = sourcePath;
        this.outerSize = outerSize;
        this.outerSha256 = outerSha256;
        this.dataBinSize = dataBinSize;
        this.dataBinSha256 = dataBinSha256;
        this.payload = payload;
        this.dataInfName = dataInfName;
        this.dataPngSize = dataPngSize;
        this.copies = copies;
    }

    @Override
    @NotNull
    public String toString() {
        return "SaveCandidate(slot=" + this.slot + ", sourcePath=" + this.sourcePath + ", outerSize=" + this.outerSize
                + ", outerSha256=" + this.outerSha256 + ", dataBinSize=" + this.dataBinSize + ", dataBinSha256=" + this.dataBinSha256
                + ", payload=" + this.payload + ", dataInfName=" + this.dataInfName + ", dataPngSize=" + this.dataPngSize
                + ", copies=" + this.copies + ")";
    }

    @Override
    public int hashCode() {
        // Same 31-fold in field order; e.g. a slot hash of 1 and a sourcePath hash of 0 give (1 *
        // 31 + 0) * 31 = 961 before outerSize is added.
        int result = this.slot.hashCode();
        result = (result * 31 + this.sourcePath.hashCode()) * 31;
        result = (result + Long.hashCode(this.outerSize)) * 31;
        result = (result + this.outerSha256.hashCode()) * 31;
        result = (result + Long.hashCode(this.dataBinSize)) * 31;
        result = (result + this.dataBinSha256.hashCode()) * 31;
        result = (result + this.payload.hashCode()) * 31;
        result = (result + (this.dataInfName == null ? 0 : this.dataInfName.hashCode())) * 31;
        result = (result + (this.dataPngSize == null ? 0 : this.dataPngSize.hashCode())) * 31;
        result = result + this.copies.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SaveCandidate)) {
            return false;
        } else {
            SaveCandidate that = (SaveCandidate) other;
            // slot is compared by reference first, and the sizes are compared as plain longs.
            if (this.slot != that.slot) {
                return false;
            } else if (!Checks.areEqual(this.sourcePath, that.sourcePath)) {
                return false;
            } else if (this.outerSize != that.outerSize) {
                return false;
            } else if (!Checks.areEqual(this.outerSha256, that.outerSha256)) {
                return false;
            } else if (this.dataBinSize != that.dataBinSize) {
                return false;
            } else if (!Checks.areEqual(this.dataBinSha256, that.dataBinSha256)) {
                return false;
            } else if (!Checks.areEqual(this.payload, that.payload)) {
                return false;
            } else if (!Checks.areEqual(this.dataInfName, that.dataInfName)) {
                return false;
            } else if (!Checks.areEqual(this.dataPngSize, that.dataPngSize)) {
                // dataPngSize is compared as a boxed Long through Checks.areEqual rather than with
                // !=.
                return false;
            } else if (!Checks.areEqual(this.copies, that.copies)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
