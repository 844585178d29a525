/*
 * Handles the results of the settings screen's activity launchers, with mode choosing which one.
 * Modes 0 and 1 receive a picked Uri, which is null when the user cancels, and start a backup
 * task. Any other mode receives an ActivityResult and refreshes the path-related views on success.
 */
package app.ui2;

import android.net.Uri;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.teltevo.recomp.SettingsActivity;

import java.io.File;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

// Result callbacks of the settings screen's launchers; `mode` picks the launcher handled.
public final class SettingsResultHandler implements ActivityResultCallback {
    public final int mode;

    public final SettingsActivity activity;

    public SettingsResultHandler(SettingsActivity settingsActivity, int i) {
        this.mode = i;
        this.activity = settingsActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        SettingsActivity activity = this.activity;
        switch (mode) {
            case 0:
                Uri uri = (Uri) obj;
                int defaultTab = SettingsActivity.DEFAULT_TAB;
                // A null Uri means nothing was picked, so nothing happens.
                if (uri != null) {
                    activity.getClass();
                    Set excluded = SaveBackups.excludedFolderNames;
                    GameSettings prefs = activity.prefs;
                    if (prefs != null) {
                        // The saves directory is resolved on the calling thread from the current
                        // prefs. The work with the picked Uri then runs on a new background
                        // thread.
                        File savesDir = SaveBackups.getSavesDir(activity, prefs);
                        new Thread(new UiCallbackRunnable(activity, uri, savesDir, 4)).start();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                }
                return;
            case 1:
                Uri uri2 = (Uri) obj;
                int defaultTab2 = SettingsActivity.DEFAULT_TAB;
                if (uri2 != null) {
                    // The task is not run directly but handed to showStorageDialog together with
                    // the picked Uri.
                    activity.showStorageDialog(new SaveBackupTask(activity, uri2, 2));
                }
                return;
            default:
                ActivityResult result = (ActivityResult) obj;
                int defaultTab3 = SettingsActivity.DEFAULT_TAB;
                Intrinsics.checkNotNullParameter(result, "result");
                // -1 is Activity.RESULT_OK, and any other result code leaves the screen unchanged.
                if (result.getResultCode() == -1) {
                    TextView textView = activity.pathsText;
                    if (textView != null) {
                        // The paths text is updated first, then storage access and the patch state
                        // are refreshed, with true passed to refreshPatchState.
                        textView.setText(activity.pathsSummary());
                        activity.refreshStorageAccess();
                        activity.refreshPatchState(true);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("paths");
                        throw null;
                    }
                }
                return;
        }
    }
}
