/*
 * Reacts to the end of a game-folder check on the activity that started it. It first clears the
 * activity's checkingFolder flag, then does nothing more if the activity is finishing or
 * destroyed. A found folder confirmed by the result holder is handed to finishWithFolder; a found
 * but unconfirmed folder gets a dialog showing its path. With no folder, the uri and the flag pick
 * between two help dialogs and the activity's permission dialog.
 */
package app.ui2;

import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.internal.Ref;

import com.teltevo.recomp.GameFolderActivity;

import java.io.File;

public final class GameFolderCheckRunnable implements Runnable {
    public final File folder;
    public final File fallbackFolder;
    /**
     * Mutable holder whose value is read only when run executes, so whatever sets it must do so
     * before this runnable runs.
     */
    public final Ref.BooleanRef result;
    public final Uri uri;
    public final boolean permissionMissing;
    public final GameFolderActivity activity;

    /**
     * The z argument is stored as permissionMissing.
     */
    public GameFolderCheckRunnable(GameFolderActivity activity, File folder, Ref.BooleanRef result, Uri uri, boolean z, File fallbackFolder) {
        this.activity = activity;
        this.folder = folder;
        this.result = result;
        this.uri = uri;
        this.permissionMissing = z;
        this.fallbackFolder = fallbackFolder;
    }

    @Override
    public final void run() {
        GameFolderActivity activity = this.activity;
        // Cleared before the lifecycle check so the flag is reset even when no UI follows.
        activity.checkingFolder = false;
        // Building and showing a dialog on a finishing or destroyed activity can fail, so the
        // check stops here with no UI.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        File folder = this.folder;
        if (folder != null && result.element) {
            activity.finishWithFolder(folder);
            return;
        }
        // Folder found but the result holder is false: the message is a string resource, a blank
        // line, then the folder's absolute path.
        if (folder != null) {
            AlertDialog.Builder showFolderHelp = new AlertDialog.Builder(activity);
            showFolderHelp.setTitle(2131558561);
            String str = activity.getString(2131558565) + "\n\n" + folder.getAbsolutePath();
            showFolderHelp.setMessage(str);
            showFolderHelp.setNeutralButton(2131558459, new GameFolderPermissionListener(activity, 1));
            showFolderHelp.setPositiveButton(2131558563, new DialogActionListener(activity, 4, folder));
            showFolderHelp.setOnCancelListener(new GameFolderCancelListener(activity, 1));
            showFolderHelp.show();
            return;
        }
        Uri uri = this.uri;
        boolean z = this.permissionMissing;
        // z tells that the folder can be listed. The permission dialog is shown only when a uri
        // exists and the folder cannot be listed; a listable folder has no game in it.
        if (uri == null || z) {
            // This branch dereferences fallbackFolder, so it must be non-null whenever the flag is
            // true.
            if (z) {
                AlertDialog.Builder showFolderHelp2 = new AlertDialog.Builder(activity);
                showFolderHelp2.setTitle(2131558561);
                String string = activity.getString(2131558913, fallbackFolder.getAbsolutePath());
                showFolderHelp2.setMessage(string);
                showFolderHelp2.setPositiveButton(2131558490, new GameFolderPermissionListener(activity, 0));
                showFolderHelp2.setOnCancelListener(new GameFolderCancelListener(activity, 0));
                showFolderHelp2.show();
                return;
            }
            // Reached only when uri is null and the flag is false.
            AlertDialog.Builder showFolderHelp3 = new AlertDialog.Builder(activity);
            showFolderHelp3.setTitle(2131558561);
            showFolderHelp3.setMessage(2131558559);
            showFolderHelp3.setPositiveButton(2131558490, new GameFolderPermissionListener(activity, 2));
            showFolderHelp3.setOnCancelListener(new GameFolderCancelListener(activity, 2));
            showFolderHelp3.show();
            return;
        }
        // Reached only when a uri exists and the flag is false.
        activity.showPermissionDialog(uri);
    }
}
