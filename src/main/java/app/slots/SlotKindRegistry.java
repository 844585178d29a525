package app.slots;

import app.archive.DirectoryKind;
import app.install.InstallSlot;

/**
 * Finds install slots by the label the journal writes, and the slot a save folder kind installs into.
 */
public final class SlotKindRegistry {

    private SlotKindRegistry() {
    }

    /** The slot with this label ("patch", "edit", "system"), or null for an unknown one. */
    public static InstallSlot find(String label) {
        for (InstallSlot slot : InstallSlot.values()) {
            if (slot.label.equals(label)) return slot;
        }
        return null;
    }

    /** EDIT saves install into the edited-data slot, SYSTEM saves into the system slot. */
    public static InstallSlot kindOf(DirectoryKind kind) {
        return kind == DirectoryKind.EDIT ? InstallSlot.EDITED_DATA : InstallSlot.SYSTEM;
    }
}
