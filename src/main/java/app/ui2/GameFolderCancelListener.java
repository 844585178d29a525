/*
 * Closes the game folder screen through the activity's finishResult when one of its dialogs is
 * cancelled, for example by the back button.
 */
package app.ui2;

import android.content.DialogInterface;

import com.teltevo.recomp.GameFolderActivity;

/**
 * Cancel listener for the game folder dialogs; every mode calls
 * {@code finishResult()}.
 */
public final class GameFolderCancelListener implements DialogInterface.OnCancelListener {

    public final int mode;
    public final GameFolderActivity activity;

    public GameFolderCancelListener(GameFolderActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface it) {
        final GameFolderActivity activity = this.activity;
        // The mode only tells the dialogs apart and does not change the outcome; values outside 0
        // to 3 reach the same call.
        switch (mode) {
            case 0:
                activity.finishResult();
                return;
            case 1:
                activity.finishResult();
                return;
            case 2:
                activity.finishResult();
                return;
            case 3:
                activity.finishResult();
                return;
            default:
                activity.finishResult();
        }
    }
}
