/*
 * Fills, once at class load, two arrays that map an enum ordinal to a switch case number. Any
 * entry that is not assigned stays 0.
 */
package app.ui2;

/** Ordinal lookup tables for switches over FailureKind and ValidationLevel. */
public abstract class StatusSwitchMap {
    public static final int[] $SwitchMap$app$ui2$FailureKind;

    /** Case numbers for switches over ValidationLevel, indexed by ordinal. */
    public static final int[] $SwitchMap$app$ui2$ValidationLevel;

    static {
        int[] failureKindMap = new int[FailureKind.values().length];
        try {
            failureKindMap[0] = 1;
        }
        catch (NoSuchFieldError ignored) { }
        try {
            failureKindMap[1] = 2;
        }
        catch (NoSuchFieldError ignored) { }
        // Ordinal 3 is assigned before ordinal 2 and takes case 3, so ordinal 2 ends up as case 4.
        try {
            failureKindMap[3] = 3;
        }
        catch (NoSuchFieldError ignored) { }
        try {
            failureKindMap[2] = 4;
        }
        catch (NoSuchFieldError ignored) { }
        $SwitchMap$app$ui2$FailureKind = failureKindMap;
        int[] levelMap = new int[ValidationLevel.values().length];
        try {
            levelMap[0] = 1;
        }
        catch (NoSuchFieldError ignored) { }
        try {
            levelMap[1] = 2;
        }
        catch (NoSuchFieldError ignored) { }
        try {
            levelMap[2] = 3;
        }
        catch (NoSuchFieldError ignored) { }
        $SwitchMap$app$ui2$ValidationLevel = levelMap;
    }
}
