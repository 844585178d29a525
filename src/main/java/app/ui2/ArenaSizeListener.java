/*
 * Stores the arena size picked in a radio group: the checked button's id is looked up in ids, and
 * the entry at the same position in values is written to the "arenaMB" preference.
 */
package app.ui2;

import android.widget.RadioGroup;

import com.teltevo.recomp.SettingsActivity;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class ArenaSizeListener implements RadioGroup.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final int[] ids;
    public final int[] values;

    /**
     * The second argument becomes values and the third becomes ids, and the two arrays are matched
     * by index.
     */
    public ArenaSizeListener(SettingsActivity settingsActivity, int[] iArr, int[] iArr2) {
        this.activity = settingsActivity;
        this.values = iArr;
        this.ids = iArr2;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        GameSettings gameSettings = this.activity.prefs;
        if (gameSettings == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            gameSettings = null;
        }
        // Unknown button ids fall back to the first size
        int index = ArraysKt.indexOf(this.ids, i);
        if (index < 0) {
            index = 0;
        }
        // Example: with ids {a, b, c}, checking b stores values[1].
        gameSettings.preferences.edit().putInt("arenaMB", this.values[index]).apply();
    }
}
