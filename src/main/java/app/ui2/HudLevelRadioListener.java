/*
 * Turns a radio group's checked id into a HUD level stored in the "hudLevel" preference. levels
 * maps position to view id, so the order of that array defines the level numbers.
 */
package app.ui2;

import android.widget.RadioGroup;

import com.teltevo.recomp.SettingsActivity;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

// Stores the HUD level as the checked button's position in `levels`, clamped to 0..3.
public final class HudLevelRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final int[] levels;

    public HudLevelRadioListener(SettingsActivity settingsActivity, int[] iArr) {
        this.activity = settingsActivity;
        this.levels = iArr;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        GameSettings prefs = activity.prefs;
        if (prefs != null) {
            // An id not found in levels, such as -1 when the group is cleared, gives -1, which
            // becomes 0. For levels {a, b, c, d} with c checked the stored level is 2, and a fifth
            // or later entry would be clamped to 3.
            int indexOf = ArraysKt.indexOf(levels, i);
            if (indexOf < 0) {
                indexOf = 0;
            }
            prefs.preferences.edit().putInt("hudLevel", RangesKt.coerceIn(indexOf, 0, 3)).apply();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("prefs");
        throw null;
    }
    
}
