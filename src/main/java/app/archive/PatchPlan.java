/*
 * Bundles a resolved patch plan as the source's name, format and label, the planned CPKs and
 * DPFILELIST, and lists of saves, duplicates, skipped items and warnings, plus nine byte totals.
 * It only holds values: every total is stored as given and none is computed or checked here.
 * toString and hashCode also include a titleId of 4A3007D3 that has no field. That value is the
 * same for every plan and plays no part in equals.
 */
package app.archive;

import app.util.Checks;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/** The resolved plan for the selected patch sources, with its byte totals. */
public final class PatchPlan {
    @NotNull
    public final String name;

    @NotNull
    public final ArchiveFormat sourceKind;

    @NotNull
    public final String sourceLabel;

    /**
     * Like the four ArrayLists below, this is stored as passed with no copy, and the raw types
     * leave element types unchecked here.
     */
    public final List cpks;
    public final PlannedDpFileList dpFileList;
    public final ArrayList saves;
    public final ArrayList duplicates;

    public final ArrayList skipped;

    public final ArrayList warnings;
    /**
     * The nine totals are taken from the caller as they are; nothing in this class relates one to
     * another.
     */
    public final long cpkBytes;
    public final long dataBinBytes;
    public final long dpFileListBytes;
    public final long saveBytes;
    public final long rawBytes;
    public final long stagingBytes;
    public final long sourcePartsBytes;
    public final long backupBytes;
    public final long peakBytes;

    public PatchPlan(@NotNull String name, @NotNull ArchiveFormat sourceKind,
                     @NotNull String sourceLabel, List cpks, PlannedDpFileList dpFileList,
                     ArrayList saves, ArrayList duplicates, ArrayList skipped,
                     ArrayList warnings, long cpkBytes, long dataBinBytes,
                     long dpFileListBytes, long saveBytes, long rawBytes,
                     long stagingBytes, long sourcePartsBytes, long backupBytes,
                     long peakBytes) {
        // Only sourceKind and sourceLabel go through Checks. hashCode and equals call methods on
        // name, cpks, dpFileList and the four lists directly, so those must be non-null for either
        // to work.
        Checks.checkNotNullParameter(sourceKind, "sourceKind");
        Checks.checkNotNullParameter(sourceLabel, "sourceLabel");
        this.name = name;
        this.sourceKind = sourceKind;
        this.sourceLabel = sourceLabel;
        this.cpks = cpks;
        this.dpFileList = dpFileList;
        this.saves = saves;
        this.duplicates = duplicates;
        this.skipped = skipped;
        this.warnings = warnings;
        this.cpkBytes = cpkBytes;
        this.dataBinBytes = dataBinBytes;
        this.dpFileListBytes = dpFileListBytes;
        this.saveBytes = saveBytes;
        this.rawBytes = rawBytes;
        this.stagingBytes = stagingBytes;
        this.sourcePartsBytes = sourcePartsBytes;
        this.backupBytes = backupBytes;
        this.peakBytes = peakBytes;
    }

    @Override
    @NotNull
    public String toString() {
        // titleId is a literal in this text, not a field, so every plan prints the same value
        // there.
        return "PatchPlan(name=" + this.name + ", sourceKind=" + this.sourceKind + ", sourceLabel=" + this.sourceLabel + ", titleId=4A3007D3, cpks=" + this.cpks + ", dpFileList=" + this.dpFileList + ", saves=" + this.saves + ", duplicates=" + this.duplicates + ", skipped=" + this.skipped + ", warnings=" + this.warnings + ", cpkBytes=" + this.cpkBytes + ", dataBinBytes=" + this.dataBinBytes + ", dpFileListBytes=" + this.dpFileListBytes + ", saveBytes=" + this.saveBytes + ", rawBytes=" + this.rawBytes + ", stagingBytes=" + this.stagingBytes + ", sourcePartsBytes=" + this.sourcePartsBytes + ", backupBytes=" + this.backupBytes + ", peakBytes=" + this.peakBytes + ")";
    }

    @Override
    public int hashCode() {
        // Folds fields in toString order, each step being result * 31 + field hash, with peakBytes
        // added last and no final multiply.
        int result = this.name.hashCode();
        result = ((result * 31 + this.sourceKind.hashCode()) * 31
                + this.sourceLabel.hashCode()) * 31;
        // hash of the constant titleId "4A3007D3"
        result = (result - 504077984) * 31;
        result = (result + this.cpks.hashCode()) * 31;
        result = (result + this.dpFileList.hashCode()) * 31;
        result = (result + this.saves.hashCode()) * 31;
        result = (result + this.duplicates.hashCode()) * 31;
        result = (result + this.skipped.hashCode()) * 31;
        result = (result + this.warnings.hashCode()) * 31;
        result = (result + Long.hashCode(this.cpkBytes)) * 31;
        result = (result + Long.hashCode(this.dataBinBytes)) * 31;
        result = (result + Long.hashCode(this.dpFileListBytes)) * 31;
        result = (result + Long.hashCode(this.saveBytes)) * 31;
        result = (result + Long.hashCode(this.rawBytes)) * 31;
        result = (result + Long.hashCode(this.stagingBytes)) * 31;
        result = (result + Long.hashCode(this.sourcePartsBytes)) * 31;
        result = (result + Long.hashCode(this.backupBytes)) * 31;
        result = result + Long.hashCode(this.peakBytes);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PatchPlan)) {
            return false;
        } else {
            PatchPlan that = (PatchPlan) other;
            // Compares in toString order but skips the constant titleId. name and the lists use
            // their own equals, while sourceLabel goes through Checks.areEqual.
            if (!this.name.equals(that.name)) {
                return false;
            } else if (this.sourceKind != that.sourceKind) {
                return false;
            } else if (!Checks.areEqual(this.sourceLabel, that.sourceLabel)) {
                return false;
            } else if (!this.cpks.equals(that.cpks)) {
                return false;
            } else if (!this.dpFileList.equals(that.dpFileList)) {
                return false;
            } else if (!this.saves.equals(that.saves)) {
                return false;
            } else if (!this.duplicates.equals(that.duplicates)) {
                return false;
            } else if (!this.skipped.equals(that.skipped)) {
                return false;
            } else if (!this.warnings.equals(that.warnings)) {
                return false;
            } else if (this.cpkBytes != that.cpkBytes) {
                return false;
            } else if (this.dataBinBytes != that.dataBinBytes) {
                return false;
            } else if (this.dpFileListBytes != that.dpFileListBytes) {
                return false;
            } else if (this.saveBytes != that.saveBytes) {
                return false;
            } else if (this.rawBytes != that.rawBytes) {
                return false;
            } else if (this.stagingBytes != that.stagingBytes) {
                return false;
            } else if (this.sourcePartsBytes != that.sourcePartsBytes) {
                return false;
            } else if (this.backupBytes != that.backupBytes) {
                return false;
            } else if (this.peakBytes != that.peakBytes) {
                return false;
            } else {
                return true;
            }
        }
    }
}
