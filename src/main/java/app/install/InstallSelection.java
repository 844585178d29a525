/*
 * Three flags choosing which install slots to act on: patch, edited data and system. forPlan
 * narrows a request to the slots a PatchPlan can fill, any tells whether anything remains, and
 * includes and selectedSlots map the flags onto InstallSlot constants by ordinal.
 */
package app.install;

import kotlin.NoWhenBranchMatchedException;

import app.archive.DirectoryKind;
import app.archive.PatchPlan;
import app.archive.PlannedSave;

import java.util.ArrayList;

public final class InstallSelection {
    public final boolean editedData;
    public final boolean patch;
    public final boolean system;

    /**
     * Arguments are patch, editedData and system in that order.
     */
    public InstallSelection(boolean z, boolean z2, boolean z3) {
        this.patch = z;
        this.editedData = z2;
        this.system = z3;
    }

    // Keeps only the selected slots for which the plan has something to install.
    public final InstallSelection forPlan(PatchPlan patchPlan) {
        // The patch slot stays selected only when the plan has at least one CPK; an empty cpks
        // list drops it even if requested.
        boolean withPatch = this.patch && !patchPlan.cpks.isEmpty();
        ArrayList saves = patchPlan.saves;
        boolean withEditedData = false;
        // Edited data stays only if some planned save targets the EDIT directory; a request for
        // all three against a plan with two CPKs and one SYSTEM save yields patch and system but
        // not editedData.
        if (this.editedData && !saves.isEmpty()) {
            for (Object save : saves) {
                if (((PlannedSave) save).slot == DirectoryKind.EDIT) {
                    withEditedData = true;
                    break;
                }
            }
        }
        boolean withSystem = false;
        if (this.system && !saves.isEmpty()) {
            for (Object save : saves) {
                if (((PlannedSave) save).slot == DirectoryKind.SYSTEM) {
                    withSystem = true;
                    break;
                }
            }
        }
        return new InstallSelection(withPatch, withEditedData, withSystem);
    }

    public final boolean any() {
        return this.patch || this.editedData || this.system;
    }

    public final boolean includes(InstallSlot slot) {
        // Ordinal 0 is PATCH, 1 EDITED_DATA and 2 SYSTEM, matching the enum's declaration order;
        // reordering InstallSlot would remap these branches.
        int ordinal = slot.ordinal();
        if (ordinal == 0) {
            return this.patch;
        }
        if (ordinal == 1) {
            return this.editedData;
        }
        if (ordinal != 2) {
            throw new NoWhenBranchMatchedException();
        }
        return this.system;
    }

    public final ArrayList selectedSlots() {
        // Slots come back in enum declaration order, so with patch and system set the list is
        // PATCH then SYSTEM; an empty selection yields an empty list.
        InstallSlot[] values = InstallSlot.values();
        ArrayList arrayList = new ArrayList();
        for (InstallSlot installSlot : values) {
            if (includes(installSlot)) {
                arrayList.add(installSlot);
            }
        }
        return arrayList;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InstallSelection)) {
            return false;
        }
        InstallSelection installSelection = (InstallSelection) other;
        if (this.patch != installSelection.patch || this.editedData != installSelection.editedData || this.system != installSelection.system) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = (Boolean.hashCode(this.patch) * 31 + Boolean.hashCode(this.editedData)) * 31;
        return Boolean.hashCode(this.system) + result;
    }

    @Override
    public final String toString() {
        boolean z = this.patch;
        boolean z2 = this.editedData;
        boolean z3 = this.system;
        StringBuilder sb = new StringBuilder("InstallSelection(patch=");
        sb.append(z);
        sb.append(", editedData=");
        sb.append(z2);
        sb.append(", system=");
        sb.append(z3);
        sb.append(")");
        return sb.toString();
    }
}
