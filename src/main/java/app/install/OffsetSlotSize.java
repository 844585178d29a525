/*
 * Size entry for a chosen slot, reporting the outer size of the PlannedSave it wraps.
 */
package app.install;

import app.archive.PlannedSave;

public final class OffsetSlotSize extends SlotSize {
    public final PlannedSave source;

    public OffsetSlotSize(String label, InstallSlot slot, PlannedSave save) {
        super(label, slot);
        source = save;
    }

    @Override
    public final long size() {
        return source.outerSize;
    }
}
