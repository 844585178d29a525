/*
 * Handles the install screen's buttons, with one listener instance per button chosen by mode. The
 * modes go back, open a document picker for any file type, launch the folder picker, open
 * FileBrowserActivity for a result, or start the install. The default mode cancels a running
 * install: it asks the native side to stop, clears the running flag, closes the active input
 * stream and disables the cancel button.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;

import com.teltevo.recomp.FileBrowserActivity;
import com.teltevo.recomp.InstallActivity;
import com.teltevo.recomp.NativeBridge;

import app.util.Checks;

import java.io.InputStream;

/** Install screen button handlers/listeners. */
public final class InstallButtonListener implements View.OnClickListener {
    public final int mode;
    public final InstallActivity activity;

    public InstallButtonListener(InstallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onClick(View view) {
        switch (mode) {
        case 0:
            int flag = InstallActivity.NO_FLAGS;
            // Going through the back dispatcher runs any registered back callbacks instead of
            // finishing the activity directly.
            activity.getOnBackPressedDispatcher().onBackPressed();
            return;
        case 1:
            int flag2 = InstallActivity.NO_FLAGS;
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
            activity.documentLauncher.launch(intent);
            return;
        case 2:
            activity.folderLauncher.launch(null);
            return;
        case 3:
            InstallActivity act = activity;
            act.browserLauncher.launch(new Intent(act, (Class<?>)FileBrowserActivity.class));
            return;
        case 4:
            int flag3 = InstallActivity.NO_FLAGS;
            activity.onInstallClicked();
            return;
        default:
            InstallActivity act2 = activity;
            // Native cancel is requested only while a native install is marked and the library is
            // loaded.
            if (act2.nativeInstalling) {
                NativeBridge nb = NativeBridge.INSTANCE;
                if (nb.isLoaded()) nb.nativeCancelInstall();
            }
            // Closing the active stream makes a blocked read on it fail. Errors from close are
            // ignored, since the stream may already be closed.
            act2.running = false;
            try {
                InputStream inputStream = act2.activeStream;
                if (inputStream != null) inputStream.close();
            }
            catch (Throwable e) { }
            View cancelButton = act2.cancel;
            if (cancelButton == null) {
                Checks.throwUninitialized("cancel");
                throw null;
            }
            // Disabling cancel blocks repeated presses while the cancellation takes effect.
            cancelButton.setEnabled(false);
            return;
        }
    }
}
