/*
 * Swap state of one journaled slot, stored in JournalSlot.state.
 */
package app.install;

public enum SlotState {
    PENDING,
    OLD_MOVING,
    OLD_MOVED,
    NEW_MOVING,
    SWAPPED
}
