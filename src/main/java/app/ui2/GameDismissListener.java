/*
 * One listener class serves several dialogs, and the mode chosen at construction decides how
 * target is cast. Modes 0 to 6 expect a GameActivity and restore immersive mode after the dialog
 * closes. Any other mode expects a GameTask and runs it, so a mismatched target throws
 * ClassCastException.
 */
package app.ui2;

import android.content.DialogInterface;

import com.teltevo.recomp.GameActivity;

// Dismiss handler for the game's dialogs; most modes re-apply immersive mode, the default mode runs
// the captured task.
public final class GameDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object target;

    public GameDismissListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (mode) {
            case 0: {
                int noFlags = GameActivity.NO_FLAGS;
                ((GameActivity) target).applyImmersiveMode();
                return;
            }
            case 1: {
                int noFlags = GameActivity.NO_FLAGS;
                GameActivity act = (GameActivity) target;
                // Button visibility is refreshed before immersive mode is re-applied, so the
                // visibility change happens under the restored window state.
                act.updateButtonVisibility();
                act.applyImmersiveMode();
                return;
            }
            case 2: {
                int noFlags = GameActivity.NO_FLAGS;
                GameActivity lastActivity = (GameActivity) target;
                lastActivity.applyImmersiveMode();
                return;
            }
            case 3: {
                int noFlags = GameActivity.NO_FLAGS;
                GameActivity lastActivity = (GameActivity) target;
                lastActivity.applyImmersiveMode();
                return;
            }
            case 4: {
                int noFlags = GameActivity.NO_FLAGS;
                GameActivity lastActivity = (GameActivity) target;
                lastActivity.applyImmersiveMode();
                return;
            }
            case 5: {
                int noFlags = GameActivity.NO_FLAGS;
                GameActivity lastActivity = (GameActivity) target;
                lastActivity.applyImmersiveMode();
                return;
            }
            case 6: {
                int noFlags = GameActivity.NO_FLAGS;
                GameActivity lastActivity = (GameActivity) target;
                lastActivity.applyImmersiveMode();
                return;
            }
            default: {
                // Reached for every mode other than 0 to 6, including negative values. The task
                // runs on the dismissing thread at the moment the dialog closes.
                GameTask task = (GameTask) target;
                task.invoke();
                return;
            }
        }
    }
}
