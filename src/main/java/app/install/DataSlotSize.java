/*
 * Size entry for the PATCH slot, reporting the outer size of the PlannedCpk it wraps.
 */
package app.install;

import app.archive.PlannedCpk;

public final class DataSlotSize extends SlotSize {
    public final PlannedCpk source;

    public DataSlotSize(String label, PlannedCpk cpk) {
        super(label, InstallSlot.PATCH);
        source = cpk;
    }

    @Override
    public final long size() {
        return source.outerSize;
    }
}
