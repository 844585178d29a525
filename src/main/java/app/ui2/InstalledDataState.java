/*
 * Holds eleven values describing installed data as one immutable snapshot: patch and edited data,
 * their backups, folder and progress flags, a byte count and a layout. equals, hashCode and
 * toString cover all eleven fields, so two snapshots are equal only when every field matches.
 */
package app.ui2;

import app.prefs.HashStringUtils;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class InstalledDataState {
    public final PatchData patch;
    public final EditedData edited;
    public final Patch patchBackup;
    public final Edit editBackup;
    public final boolean systemUpdated;
    public final boolean hasGameFolder;
    public final File root;
    public final boolean installing;
    public final boolean journalPending;
    public final long systemSaveBytes;
    public final DataLayout patchLayout;

    public InstalledDataState(PatchData patch, EditedData edited,
                         Patch patchBackup, Edit editBackup,
                         boolean systemUpdated, boolean hasGameFolder, File root,
                         boolean installing, boolean journalPending, long systemSaveBytes,
                         DataLayout patchLayout) {
        // Only patchLayout is checked for null; every other reference may be null, and hashCode
        // relies on patchLayout being non-null.
        Intrinsics.checkNotNullParameter(patchLayout, "patchLayout");
        this.patch = patch;
        this.edited = edited;
        this.patchBackup = patchBackup;
        this.editBackup = editBackup;
        this.systemUpdated = systemUpdated;
        this.hasGameFolder = hasGameFolder;
        this.root = root;
        this.installing = installing;
        this.journalPending = journalPending;
        this.systemSaveBytes = systemSaveBytes;
        this.patchLayout = patchLayout;
    }

    @Override
    public boolean equals(Object obj) {
        // Nullable references go through Intrinsics.areEqual, which counts two nulls as equal;
        // patchLayout is compared by identity, not by equals.
        if (this == obj) return true;
        if (!(obj instanceof InstalledDataState)) return false;
        InstalledDataState other = (InstalledDataState) obj;
        if (!Intrinsics.areEqual(patch, other.patch)) return false;
        if (!Intrinsics.areEqual(edited, other.edited)) return false;
        if (!Intrinsics.areEqual(patchBackup, other.patchBackup)) return false;
        if (!Intrinsics.areEqual(editBackup, other.editBackup)) return false;
        if (systemUpdated != other.systemUpdated) return false;
        if (hasGameFolder != other.hasGameFolder) return false;
        if (!Intrinsics.areEqual(root, other.root)) return false;
        if (installing != other.installing) return false;
        if (journalPending != other.journalPending) return false;
        if (systemSaveBytes != other.systemSaveBytes) return false;
        return patchLayout == other.patchLayout;
    }

    @Override
    public int hashCode() {
        // Builds the hash as a chain that multiplies by 31, with null fields adding 0; for the two
        // backups it hashes their data field instead of the object.
        int hc = (patch == null ? 0 : patch.hashCode()) * 31;
        hc = hc + (edited == null ? 0 : edited.hashCode());
        hc = hc * 31;
        hc = hc + (patchBackup == null ? 0 : patchBackup.data.hashCode());
        hc = hc * 31;
        hc = hc + (editBackup == null ? 0 : editBackup.data.hashCode());
        hc = HashStringUtils.hashBoolean(hc * 31, 31, systemUpdated);
        hc = HashStringUtils.hashBoolean(hc, 31, hasGameFolder);
        hc = hc + (root != null ? root.hashCode() : 0);
        hc = hc * 31;
        hc = HashStringUtils.hashBoolean(hc, 31, installing);
        hc = HashStringUtils.hashBoolean(hc, 31, journalPending);
        hc = HashStringUtils.hashLong(systemSaveBytes, hc, 31);
        return hc + patchLayout.hashCode();
    }

    @Override
    public String toString() {
        return "State(patch=" + patch + ", edited=" + edited + ", patchBackup=" + patchBackup
                + ", editBackup=" + editBackup + ", systemUpdated=" + systemUpdated
                + ", hasGameFolder=" + hasGameFolder + ", root=" + root
                + ", installing=" + installing + ", journalPending=" + journalPending
                + ", systemSaveBytes=" + systemSaveBytes + ", patchLayout=" + patchLayout + ")";
    }
}
