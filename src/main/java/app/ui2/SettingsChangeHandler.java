/*
 * Maps each settings control to one behaviour through the mode fixed at construction. invoke
 * either writes a preference and returns Unit, or formats a value label and returns the String.
 * Slider modes receive the raw Integer position and scale it, while switch modes receive a
 * Boolean, so a wrong argument type throws ClassCastException. Label modes and store modes for the
 * same slider use the same formula, so the text matches what is saved. Each store branch throws
 * when the activity's prefs is uninitialized.
 */
package app.ui2;

import app.archive.Snapshot;
import app.prefs.HashStringUtils;
import com.teltevo.recomp.SettingsActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

// Callback shared by the settings controls: `mode` picks which preference is written or which
// value label is formatted.
public final class SettingsChangeHandler implements Function1 {
    public final int mode;

    public final SettingsActivity activity;

    public SettingsChangeHandler(SettingsActivity settingsActivity, int i) {
        mode = i;
        activity = settingsActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        SettingsActivity activity = this.activity;
        switch (mode) {
            case 0:
                int defaultTab = SettingsActivity.DEFAULT_TAB;
                Intrinsics.checkNotNullParameter((Snapshot) obj, "snapshot");
                // A snapshot arriving after the activity began finishing or was destroyed is
                // dropped rather than bound to dead views.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.bindPatchStatus((Snapshot) obj);
                }
                return Unit.INSTANCE;
            case 1:
                GameSettings prefs = activity.prefs;
                if (prefs != null) {
                    // Each toggle in this group is written through HashStringUtils.putBoolean2
                    // under its own key, with no follow-up on the activity.
                    HashStringUtils.putBoolean2(prefs.preferences, "expNoTable", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 2:
                GameSettings prefs2 = activity.prefs;
                if (prefs2 != null) {
                    HashStringUtils.putBoolean2(prefs2.preferences, "expBcHw", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 3:
                GameSettings prefs3 = activity.prefs;
                if (prefs3 != null) {
                    HashStringUtils.putBoolean2(prefs3.preferences, "expDynamicDepth", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 4:
                int i = SettingsActivity.DEFAULT_TAB;
                // Label shows the position divided by 10, so position 15 reads as 1.5.
                String string = activity.getString(2131558576, new Object[] { Float.valueOf(((Integer) obj).intValue() / 10.0f)});
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            case 5:
                GameSettings prefs4 = activity.prefs;
                if (prefs4 != null) {
                    // Same scale as the label, clamped to 0.0..2.0. Position 15 stores 1.5 and
                    // position 25 gives 2.5, which is stored as 2.0.
                    prefs4.preferences.edit().putFloat("fsrSharpness", RangesKt.coerceIn(((Integer) obj).intValue() / 10.0f, 0.0f, 2.0f)).apply();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 6:
                int defaultTab2 = SettingsActivity.DEFAULT_TAB;
                int intValue = ((Integer) obj).intValue();
                // Position 6 gets its own string, and every other position shows 30 + 5 ×
                // position, so position 2 reads 40.
                String string2 = (intValue == 6 ? activity.getString(2131558571) : activity.getString(2131558569, new Object[] { Integer.valueOf((intValue * 5) + 30)}));
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                return string2;
            case 7:
                GameSettings prefs5 = activity.prefs;
                if (prefs5 != null) {
                    // Stores 30 + 5 × position with no clamp, then closes the editor. Position 6,
                    // which the label shows with its own string, stores 60.
                    prefs5.setFpsLimit((((Integer) obj).intValue() * 5) + 30);
                    activity.closeEditor();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 8:
                GameSettings prefs6 = activity.prefs;
                if (prefs6 != null) {
                    HashStringUtils.putBoolean2(prefs6.preferences, "prefer60Hz", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 9:
                GameSettings prefs7 = activity.prefs;
                if (prefs7 != null) {
                    // These switches write directly with putBoolean and apply, then close the
                    // editor, unlike the putBoolean2 group.
                    prefs7.preferences.edit().putBoolean("heatScale", ((Boolean) obj).booleanValue()).apply();
                    activity.closeEditor();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 10:
                GameSettings prefs8 = activity.prefs;
                if (prefs8 != null) {
                    HashStringUtils.putBoolean2(prefs8.preferences, "perfHint", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 11:
                GameSettings prefs9 = activity.prefs;
                if (prefs9 != null) {
                    HashStringUtils.putBoolean2(prefs9.preferences, "crowd", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 12:
                GameSettings prefs10 = activity.prefs;
                if (prefs10 != null) {
                    HashStringUtils.putBoolean2(prefs10.preferences, "touchControls", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 13:
                GameSettings prefs11 = activity.prefs;
                if (prefs11 != null) {
                    HashStringUtils.putBoolean2(prefs11.preferences, "gamepad", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 14:
                GameSettings prefs12 = activity.prefs;
                if (prefs12 != null) {
                    HashStringUtils.putBoolean2(prefs12.preferences, "vibration", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 15:
                int defaultTab3 = SettingsActivity.DEFAULT_TAB;
                // Label shows position + 35, matching the resolution-scale store in mode 24, so
                // position 0 reads 35.
                String string3 = activity.getString(2131558854, new Object[] { Integer.valueOf(((Integer) obj).intValue() + 35)});
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                return string3;
            case 16:
                GameSettings prefs13 = activity.prefs;
                if (prefs13 != null) {
                    HashStringUtils.putBoolean2(prefs13.preferences, "audio", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 17:
                int defaultTab4 = SettingsActivity.DEFAULT_TAB;
                // Label shows position + 1, matching the render-scale store in mode 18.
                String string4 = activity.getString(2131558848, new Object[] { Integer.valueOf(((Integer) obj).intValue() + 1)});
                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                return string4;
            case 18:
                GameSettings prefs14 = activity.prefs;
                if (prefs14 != null) {
                    // Stores position + 1 clamped to 1..3, so position 0 gives 1, 2 gives 3 and 5
                    // also gives 3.
                    prefs14.preferences.edit().putInt("renderScale", RangesKt.coerceIn(((Integer) obj).intValue() + 1, 1, 3)).apply();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 19:
                GameSettings prefs15 = activity.prefs;
                if (prefs15 != null) {
                    // Like modes 9 and 20, writes with putBoolean and apply, then closes the
                    // editor.
                    prefs15.preferences.edit().putBoolean("loadScale", ((Boolean) obj).booleanValue()).apply();
                    activity.closeEditor();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 20:
                GameSettings prefs16 = activity.prefs;
                if (prefs16 != null) {
                    prefs16.preferences.edit().putBoolean("lowMemory", ((Boolean) obj).booleanValue()).apply();
                    activity.closeEditor();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 21:
                int defaultTab5 = SettingsActivity.DEFAULT_TAB;
                int intValue2 = ((Integer) obj).intValue();
                // Position 0 gets its own string, and other positions show position × 128, so
                // position 4 reads 512.
                String string5 = (intValue2 == 0 ? activity.getString(2131558940) : activity.getString(2131558939, new Object[] { Integer.valueOf(intValue2 * 128)}));
                Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
                return string5;
            case 22:
                GameSettings prefs17 = activity.prefs;
                if (prefs17 != null) {
                    int intValue3 = ((Integer) obj).intValue();
                    // Stores position × 128 with no clamp, and position 0 stores 0. Position 4
                    // stores 512.
                    prefs17.preferences.edit().putInt("textureBudgetMB", intValue3 == 0 ? 0 : intValue3 * 128).apply();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 23:
                GameSettings prefs18 = activity.prefs;
                if (prefs18 != null) {
                    HashStringUtils.putBoolean2(prefs18.preferences, "prewarmAllShaders", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 24:
                GameSettings prefs19 = activity.prefs;
                if (prefs19 != null) {
                    // Stores (position + 35) / 100 clamped to 0.35..1.0. Position 0 gives 0.35, 65
                    // gives 1.0, and 80 gives 1.15, which is stored as 1.0.
                    prefs19.preferences.edit().putFloat("resolutionScale", RangesKt.coerceIn((((Integer) obj).intValue() + 35) / 100.0f, 0.35f, 1.0f)).apply();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 25:
                GameSettings prefs20 = activity.prefs;
                if (prefs20 != null) {
                    HashStringUtils.putBoolean2(prefs20.preferences, "padAsPlayer2", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 26:
                GameSettings prefs21 = activity.prefs;
                if (prefs21 != null) {
                    HashStringUtils.putBoolean2(prefs21.preferences, "widescreen", ((Boolean) obj).booleanValue());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            case 27:
                int defaultTab6 = SettingsActivity.DEFAULT_TAB;
                // Label shows 100 + 10 × position, so position 5 reads 150, the same value mode 28
                // stores.
                String string6 = activity.getString(2131558444, new Object[] { Integer.valueOf((((Integer) obj).intValue() * 10) + 100)});
                Intrinsics.checkNotNullExpressionValue(string6, "getString(...)");
                return string6;
            case 28:
                GameSettings prefs22 = activity.prefs;
                if (prefs22 != null) {
                    // Stores 100 + 10 × position clamped to 100..300. Position 5 gives 150 and
                    // position 25 gives 350, which is stored as 300.
                    prefs22.preferences.edit().putInt("ballScale", RangesKt.coerceIn((((Integer) obj).intValue() * 10) + 100, 100, 300)).apply();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                return Unit.INSTANCE;
            default:
                int defaultTab7 = SettingsActivity.DEFAULT_TAB;
                // Reached by any mode not listed above and formats a label only, as 50 + 5 ×
                // position, so position 10 reads 100.
                String string7 = activity.getString(2131558872, new Object[] { Integer.valueOf((((Integer) obj).intValue() * 5) + 50)});
                Intrinsics.checkNotNullExpressionValue(string7, "getString(...)");
                return string7;
        }
    }
}
