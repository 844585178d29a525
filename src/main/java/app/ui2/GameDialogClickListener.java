/*
 * One listener class serves several dialogs, with the constructor's mode fixing the branch for the
 * listener's lifetime. Modes 0 to 4 act on the GameActivity: finishing it, discarding or saving a
 * macro recording, stopping a capture, or exiting the game. Any other mode treats the clicked
 * index as a HUD level and applies it.
 */
package app.ui2;

import android.content.DialogInterface;
import android.view.View;

import com.teltevo.recomp.GameActivity;

import java.io.File;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

// Button handler for the game's dialogs; `mode` picks the action, the default mode stores the
// chosen HUD level.
public final class GameDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final GameActivity activity;

    public GameDialogClickListener(GameActivity gameActivity, int i) {
        this.mode = i;
        this.activity = gameActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                int noFlags = GameActivity.NO_FLAGS;
                activity.finish();
                // finish() only schedules teardown, so the follow-up task is posted on the
                // activity's main handler to run 80 ms later rather than inline.
                activity.mainHandler.postDelayed(new GameActivityTask(activity, 1), 80L);
                return;
            }
            case 1: {
                int noFlags = GameActivity.NO_FLAGS;
                activity.finish();
                return;
            }
            case 2: {
                int noFlags = GameActivity.NO_FLAGS;
                ArrayList macros = MacroRecorder.recordedEvents;
                MacroRecorder.saveRecording(activity, "discarded");
                new File(MacroRecorder.macroDir(activity), "discarded.macro").delete();
                return;
            }
            case 3: {
                int noFlags = GameActivity.NO_FLAGS;
                CaptureSession watchdog = activity.getHudController();
                watchdog.getClass();
                try {
                    // A failed delete of the probe file is swallowed so that the rest of the stop
                    // sequence always runs.
                    new File(watchdog.captureRoot, "black_probe").delete();
                } catch (Throwable e) {
                }
                // Clearing the flag and removing the pending HUD refresher stops further refreshes
                // before the recording is saved as "last". The capture button is updated only
                // after that save.
                watchdog.recording = false;
                watchdog.getMainHandler().removeCallbacks(watchdog.getHudRefresher());
                ArrayList macros = MacroRecorder.recordedEvents;
                MacroRecorder.saveRecording(watchdog.activity, "last");
                activity.updateCaptureButton();
                return;
            }
            case 4: {
                int noFlags = GameActivity.NO_FLAGS;
                activity.exitGame();
                return;
            }
            default: {
                GameActivity gameActivity = activity;
                GameSettings prefs = gameActivity.prefs;
                if (prefs != null) {
                    // The clicked index is clamped to 0..3, so an out-of-range item still stores a
                    // valid level. The preference is written before hudContainer is checked, so it
                    // persists even if that check throws.
                    prefs.preferences.edit().putInt("hudLevel", RangesKt.coerceIn(i, 0, 3)).apply();
                    View view = gameActivity.hudContainer;
                    if (view != null) {
                        GameSettings prefs2 = gameActivity.prefs;
                        if (prefs2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        // The level is read back through getHudLevel. Level 0 hides the container
                        // (View.GONE) and any other level shows it (View.VISIBLE).
                        view.setVisibility((prefs2.getHudLevel() == 0) ? 8 : 0);
                        dialogInterface.dismiss();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("hudContainer");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
            }
        }
    }

}
