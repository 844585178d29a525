/*
 * Builds int tables the first time the class is loaded. Each table turns an enum's ordinals into
 * small case numbers. Every array is sized to its enum's constant count, index i stands for the
 * constant with ordinal i, and the value stored there is a case number counting up from 1 in the
 * order the stores are listed. Each enum named in the static block gets a table built the same
 * way.
 */
package app.ui2;

import app.install.InstallMode;
import app.install.InstallPhase;
import app.install.InstallStatus;
import app.model.Feature;
import app.model.RenderOption;

// Ordinal lookup tables for switches over enums.
public abstract class EnumOrdinalMaps {
    /**
     * Indexed by Feature ordinal. A slot that is never assigned stays 0 and matches no case
     * number, so Feature ordinals 9 and 11, and any above 12, fall outside the numbered cases.
     */
    public static final int[] $SwitchMap$app$model$Feature;

    static {
        // The length comes from Feature.values().length, so the fixed index 12 below needs at
        // least 13 constants. With fewer, the store throws ArrayIndexOutOfBoundsException, which
        // the NoSuchFieldError catch does not cover, and class initialization fails.
        int[] featureOrdinals = new int[Feature.values().length];
        // Each store sits in its own try, so a NoSuchFieldError skips only that one entry and the
        // rest of the table is still filled.
        try { featureOrdinals[0] = 1; } catch (NoSuchFieldError e) {}
        try { featureOrdinals[1] = 2; } catch (NoSuchFieldError e) {}
        try { featureOrdinals[2] = 3; } catch (NoSuchFieldError e) {}
        // Case numbers follow the listed order, not the ordinal order. Ordinal 12 gets 4 and
        // ordinal 10 gets 5, ahead of ordinals 3 to 8, which get 6 to 11.
        try { featureOrdinals[12] = 4; } catch (NoSuchFieldError e) {}
        try { featureOrdinals[10] = 5; } catch (NoSuchFieldError e) {}
        try { featureOrdinals[3] = 6; } catch (NoSuchFieldError e) {}
        try { featureOrdinals[4] = 7; } catch (NoSuchFieldError e) {}
        try { featureOrdinals[5] = 8; } catch (NoSuchFieldError e) {}
        try { featureOrdinals[6] = 9; } catch (NoSuchFieldError e) {}
        try { featureOrdinals[7] = 10; } catch (NoSuchFieldError e) {}
        try { featureOrdinals[8] = 11; } catch (NoSuchFieldError e) {}
        // The same holds for InstallStatus: ordinal 2 is numbered before ordinal 1, so ordinals 0,
        // 1, 2, 3 get 1, 3, 2, 4.
        int[] statusOrdinals = new int[InstallStatus.values().length];
        try { statusOrdinals[0] = 1; } catch (NoSuchFieldError e) {}
        try { statusOrdinals[2] = 2; } catch (NoSuchFieldError e) {}
        try { statusOrdinals[1] = 3; } catch (NoSuchFieldError e) {}
        try { statusOrdinals[3] = 4; } catch (NoSuchFieldError e) {}
        // The field is written only after the status table is filled, and any use of the class
        // runs this whole block first.
        $SwitchMap$app$model$Feature = featureOrdinals;
        int[] modeOrdinals = new int[InstallMode.values().length];
        try { modeOrdinals[0] = 1; } catch (NoSuchFieldError e) {}
        try { modeOrdinals[1] = 2; } catch (NoSuchFieldError e) {}
        try { modeOrdinals[2] = 3; } catch (NoSuchFieldError e) {}
        // In SettingsTab, ordinal 2 gets 7 while ordinals 3 to 6 get 3 to 6 and ordinal 7 gets 8.
        int[] tabOrdinals = new int[SettingsTab.values().length];
        try { tabOrdinals[0] = 1; } catch (NoSuchFieldError e) {}
        try { tabOrdinals[1] = 2; } catch (NoSuchFieldError e) {}
        try { tabOrdinals[3] = 3; } catch (NoSuchFieldError e) {}
        try { tabOrdinals[4] = 4; } catch (NoSuchFieldError e) {}
        try { tabOrdinals[5] = 5; } catch (NoSuchFieldError e) {}
        try { tabOrdinals[6] = 6; } catch (NoSuchFieldError e) {}
        try { tabOrdinals[2] = 7; } catch (NoSuchFieldError e) {}
        try { tabOrdinals[7] = 8; } catch (NoSuchFieldError e) {}
        int[] sortOrdinals = new int[SortOrder.values().length];
        try { sortOrdinals[0] = 1; } catch (NoSuchFieldError e) {}
        try { sortOrdinals[1] = 2; } catch (NoSuchFieldError e) {}
        try { sortOrdinals[2] = 3; } catch (NoSuchFieldError e) {}
        // Ordinals 0 to 8 map directly to 1 to 9, which needs at least nine InstallPhase
        // constants.
        int[] phaseOrdinals = new int[InstallPhase.values().length];
        try { phaseOrdinals[0] = 1; } catch (NoSuchFieldError e) {}
        try { phaseOrdinals[1] = 2; } catch (NoSuchFieldError e) {}
        try { phaseOrdinals[2] = 3; } catch (NoSuchFieldError e) {}
        try { phaseOrdinals[3] = 4; } catch (NoSuchFieldError e) {}
        try { phaseOrdinals[4] = 5; } catch (NoSuchFieldError e) {}
        try { phaseOrdinals[5] = 6; } catch (NoSuchFieldError e) {}
        try { phaseOrdinals[6] = 7; } catch (NoSuchFieldError e) {}
        try { phaseOrdinals[7] = 8; } catch (NoSuchFieldError e) {}
        try { phaseOrdinals[8] = 9; } catch (NoSuchFieldError e) {}
        int[] renderOrdinals = new int[RenderOption.values().length];
        try { renderOrdinals[0] = 1; } catch (NoSuchFieldError e) {}
        try { renderOrdinals[1] = 2; } catch (NoSuchFieldError e) {}
        try { renderOrdinals[2] = 3; } catch (NoSuchFieldError e) {}
        try { renderOrdinals[3] = 4; } catch (NoSuchFieldError e) {}
        try { renderOrdinals[4] = 5; } catch (NoSuchFieldError e) {}
        int[] launchOrdinals = new int[LaunchMode.values().length];
        try { launchOrdinals[0] = 1; } catch (NoSuchFieldError e) {}
        try { launchOrdinals[1] = 2; } catch (NoSuchFieldError e) {}
        try { launchOrdinals[2] = 3; } catch (NoSuchFieldError e) {}
    }
}
