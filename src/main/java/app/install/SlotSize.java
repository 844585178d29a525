/*
 * Base for size entries pairing a label and slot with a byte size computed by each subclass.
 */
package app.install;

public abstract class SlotSize {
    public final String label;
    public final InstallSlot slot;

    public SlotSize(String label, InstallSlot slot) {
        this.label = label;
        this.slot = slot;
    }

    public abstract long size();
}
