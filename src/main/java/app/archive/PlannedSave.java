/*
 * Immutable plan for placing one save file into a DirectoryKind slot: where it comes from and its
 * target name, the outer file's size and SHA-256, the data bin's size and SHA-256, a SavePayload
 * header, an optional inf name and png size, and a list of copies. equals is null-tolerant for
 * every reference field, while hashCode relies on slot, payload and copies being non-null.
 */
package app.archive;

import java.util.List;

import app.prefs.HashStringUtils;
import app.util.Checks;

public final class PlannedSave {
    public final DirectoryKind slot;
    public final String sourcePath;
    public final String targetName;
    public final long outerSize;
    public final String outerSha256;
    public final long dataBinSize;
    public final String dataBinSha256;
    public final SavePayload payload;
    public final String dataInfName;
    public final Long dataPngSize;
    /**
     * Raw list held by reference; it is compared with Checks.areEqual and hashed with its own
     * hashCode.
     */
    public final List copies;

    public PlannedSave(DirectoryKind slot, String sourcePath, String targetName,
                       long outerSize, String outerSha256,
                       long dataBinSize, String dataBinSha256, SavePayload payload,
                       String dataInfName, Long dataPngSize, List copies) {
        // Only slot and outerSha256 are checked for null; every other reference is stored as
        // given.
        Checks.checkNotNullParameter(slot, "slot");
        Checks.checkNotNullParameter(outerSha256, "outerSha256");
        this.slot = slot;
        this.sourcePath = sourcePath;
        this.targetName = targetName;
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
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof PlannedSave))
            return false;
        PlannedSave otherSave = (PlannedSave) other;
        // slot is compared by identity rather than with equals.
        if (this.slot != otherSave.slot)
            return false;
        if (!Checks.areEqual(this.sourcePath, otherSave.sourcePath))
            return false;
        if (!Checks.areEqual(this.targetName, otherSave.targetName))
            return false;
        if (this.outerSize != otherSave.outerSize)
            return false;
        if (!Checks.areEqual(this.outerSha256, otherSave.outerSha256))
            return false;
        if (this.dataBinSize != otherSave.dataBinSize)
            return false;
        if (!Checks.areEqual(this.dataBinSha256, otherSave.dataBinSha256))
            return false;
        if (!Checks.areEqual(this.payload, otherSave.payload))
            return false;
        if (!Checks.areEqual(this.dataInfName, otherSave.dataInfName))
            return false;
        if (!Checks.areEqual(this.dataPngSize, otherSave.dataPngSize))
            return false;
        if (!Checks.areEqual(this.copies, otherSave.copies))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int res = this.slot.hashCode();
        res = HashStringUtils.hashString(this.sourcePath, res * 31, 31);
        res = HashStringUtils.hashString(this.targetName, res, 31);
        res = HashStringUtils.hashLong(this.outerSize, res, 31);
        res = HashStringUtils.hashString(this.outerSha256, res, 31);
        res = HashStringUtils.hashLong(this.dataBinSize, res, 31);
        res = HashStringUtils.hashString(this.dataBinSha256, res, 31);
        // payload and copies are dereferenced without a null guard, so hashing needs both set even
        // though equals and the constructor accept nulls there.
        res = (res + this.payload.hashCode()) * 31;
        res = (res + (this.dataInfName == null ? 0 : this.dataInfName.hashCode())) * 31;
        // dataPngSize is boxed so it can be absent; a null counts as 0 in the hash, the same as
        // dataInfName above.
        res = (res + (this.dataPngSize != null ? this.dataPngSize.hashCode() : 0)) * 31;
        return res + this.copies.hashCode();
    }

    @Override
    public String toString() {
        return "PlannedSave(slot=" + this.slot + ", sourcePath=" + this.sourcePath
                + ", targetName=" + this.targetName + ", outerSize=" + this.outerSize
                + ", outerSha256=" + this.outerSha256
                + ", dataBinSize=" + this.dataBinSize + ", dataBinSha256=" + this.dataBinSha256
                + ", payload=" + this.payload + ", dataInfName=" + this.dataInfName
                + ", dataPngSize=" + this.dataPngSize + ", copies=" + this.copies + ")";
    }
}
