/*
 * Handles button presses in the game folder dialogs: the fixed modes just close the screen, and
 * the default mode sends the user off to grant broad storage access. The awaitingPermission flag
 * is set before leaving so the activity can tell it is waiting for a grant, and it is cleared
 * again when no settings screen could be opened.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.teltevo.recomp.GameFolderActivity;

/**
 * Button listener for the game folder dialogs: modes 0 to 4 call
 * {@code finishResult()}, the default mode opens the all-files-access settings
 * or, before Android 11, requests the storage permissions.
 */
public final class GameFolderPermissionListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final GameFolderActivity activity;

    public GameFolderPermissionListener(GameFolderActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final GameFolderActivity activity = this.activity;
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
            case 4:
                activity.finishResult();
                return;
            default:
                activity.awaitingPermission = true;
                Intent intent = null;
                // From Android 11 (API 30) the per-app all-files-access settings page is used;
                // below that the intent stays null, and runtime permissions are requested with
                // request code 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    intent = new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()));
                }
                if (intent == null) {
                    activity.requestPermissions(GameSupport.storagePermissions, 1);
                    return;
                }
                try {
                    activity.startActivity(intent);
                } catch (Throwable ignored) {
                    // If the per-app page cannot be started, the general all-files-access list is
                    // tried; if that also throws, the flag is reset and the screen closes.
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    } catch (Throwable ignored2) {
                        activity.awaitingPermission = false;
                        activity.finishResult();
                    }
                }
        }
    }
}
