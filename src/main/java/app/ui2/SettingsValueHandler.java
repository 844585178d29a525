/*
 * Applies one settings change chosen by selector. Selectors 0 to 2 write graphics options and then
 * call onGraphicsChanged, selector 3 formats a labelled byte size into text, and the rest write
 * feature flags without that call. Every writing branch reads the activity's prefs, which throws
 * if prefs has not been set yet.
 */
package app.ui2;

import app.format.PatchSupport;
import app.prefs.HashStringUtils;
import com.teltevo.recomp.SettingsActivity;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsValueHandler implements Function1 {
    public final int selector;
    public final SettingsActivity activity;

    /**
     * Argument order is activity then selector, and the selector stays fixed for the handler's
     * lifetime.
     */
    public SettingsValueHandler(SettingsActivity settingsActivity, int i) {
        this.selector = i;
        this.activity = settingsActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        SettingsActivity settingsActivity = this.activity;
        switch (this.selector) {
            case 0: {
                // Example: slider position 10 gives scene scale 100, and position 0 gives 50.
                int intValue = ((Integer) obj).intValue();
                GameSettings gameSettings = settingsActivity.prefs;
                if (gameSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    gameSettings = null;
                }
                // Slider steps are 5 percent, starting at 50 percent
                gameSettings.setSceneScale(intValue * 5 + 50);
                settingsActivity.onGraphicsChanged();
                return Unit.INSTANCE;
            }
            case 1: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                GameSettings gameSettings = settingsActivity.prefs;
                if (gameSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    gameSettings = null;
                }
                // Cases 1 and 2 save with edit().apply(), which writes asynchronously, and then
                // call onGraphicsChanged.
                gameSettings.preferences.edit().putBoolean("multisampling", booleanValue).apply();
                settingsActivity.onGraphicsChanged();
                return Unit.INSTANCE;
            }
            case 2: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                GameSettings gameSettings = settingsActivity.prefs;
                if (gameSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    gameSettings = null;
                }
                gameSettings.preferences.edit().putBoolean("fsr", booleanValue).apply();
                settingsActivity.onGraphicsChanged();
                return Unit.INSTANCE;
            }
            case 3: {
                // Case 3 is a formatter, not a setter: it takes a pair of a label string resource
                // and a byte count, and returns text built from a format resource with the label
                // and PatchSupport.formatBytes(value) instead of Unit.
                Pair pair = (Pair) obj;
                int labelRes = ((Number) pair.getFirst()).intValue();
                long value = ((Number) pair.getSecond()).longValue();
                return settingsActivity.getString(2131558920, settingsActivity.getString(labelRes), PatchSupport.formatBytes(value));
            }
            case 4: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                GameSettings gameSettings = settingsActivity.prefs;
                if (gameSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    gameSettings = null;
                }
                // Cases 4 and 5 and the default save their flags through
                // HashStringUtils.putBoolean and do not call onGraphicsChanged.
                HashStringUtils.putBoolean(gameSettings.preferences, "frameGeneration", booleanValue);
                return Unit.INSTANCE;
            }
            case 5: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                GameSettings gameSettings = settingsActivity.prefs;
                if (gameSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    gameSettings = null;
                }
                HashStringUtils.putBoolean(gameSettings.preferences, "blackGuard", booleanValue);
                return Unit.INSTANCE;
            }
            // Any selector outside 0 to 5, including negatives, writes expLegacy.
            default: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                GameSettings gameSettings = settingsActivity.prefs;
                if (gameSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    gameSettings = null;
                }
                HashStringUtils.putBoolean(gameSettings.preferences, "expLegacy", booleanValue);
                return Unit.INSTANCE;
            }
        }
    }
}
