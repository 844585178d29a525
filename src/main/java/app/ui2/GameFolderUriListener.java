/*
 * Handles the confirming button of a game folder dialog by passing the chosen uri on to the
 * install screen, then closes this screen in every case.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.teltevo.recomp.GameFolderActivity;
import com.teltevo.recomp.InstallActivity;

/**
 * Button listener that opens {@link InstallActivity} for the chosen uri, if
 * any, and then calls {@code finishResult()}.
 */
public final class GameFolderUriListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final GameFolderActivity activity;
    public final Uri uri;

    public GameFolderUriListener(GameFolderActivity activity, Uri uri, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Uri uri = this.uri;
        final GameFolderActivity activity = this.activity;
        // Both branches do the same work, so the mode only separates dialogs; a null uri skips the
        // launch but still finishes.
        switch (mode) {
            case 0:
                if (uri != null) {
                    final Intent i = new Intent(activity, InstallActivity.class);
                    i.setData(uri);
                    // Grants the install screen read access to the uri, which it would not
                    // otherwise get from a permission held only by this activity.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(i);
                }
                activity.finishResult();
                return;
            default:
                if (uri != null) {
                    final Intent i = new Intent(activity, InstallActivity.class);
                    i.setData(uri);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(i);
                }
                activity.finishResult();
        }
    }
}
