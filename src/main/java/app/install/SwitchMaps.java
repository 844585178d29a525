/*
 * Each table is indexed by ordinal and holds a case number, with 0 for constants given none.
 */
package app.install;

// Ordinal lookup tables for switches over the install enums.
public abstract class SwitchMaps {
    public static final int[] $SwitchMap$app$install$BackupAction;

    static {
        int[] backupActions = new int[BackupAction.values().length];
        try {
            // Only NONE, ordinal 2, gets case 1; KEEP and FREE_OLD stay 0.
            backupActions[2] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$install$BackupAction = backupActions;
        int[] slotStates = new int[SlotState.values().length];
        try {
            // SlotState cases run in reverse: SWAPPED is 1, NEW_MOVING 2, OLD_MOVED 3, OLD_MOVING
            // 4 and PENDING 5.
            slotStates[4] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            slotStates[3] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            slotStates[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            slotStates[1] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            slotStates[0] = 5;
        } catch (NoSuchFieldError e) {}
        int[] operations = new int[Operation.values().length];
        try {
            // Operation cases follow declaration order: INSTALL 1, RESTORE 2, REMOVE 3.
            operations[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            operations[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            operations[2] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
