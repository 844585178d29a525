/*
 * Size entry for the PATCH slot wrapping a PlannedDpFileList.
 */
package app.install;

import app.archive.PlannedDpFileList;

public final class UnsizedSlotSize extends SlotSize {
    public final PlannedDpFileList source;

    public UnsizedSlotSize(String label, PlannedDpFileList fileList) {
        super(label, InstallSlot.PATCH);
        source = fileList;
    }

    @Override
    public final long size() {
        // Returns -1 for every instance; the wrapped list is not read.
        return -1L;
    }
}
