/*
 * Handles the buttons of the install dialogs by mode. Mode 0 opens GameActivity and closes the
 * install screen, mode 1 only closes it, and any other mode cancels the running install.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.InstallActivity;
import com.teltevo.recomp.NativeBridge;

import app.util.Checks;

import java.io.InputStream;

/** Install dialog actions. */
public final class InstallDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final InstallActivity activity;

    public InstallDialogListener(InstallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0:
            int flag = InstallActivity.NO_FLAGS;
            Activity act = activity;
            Checks.checkNotNullParameter(act, "activity");
            act.startActivity(new Intent(act, GameActivity.class));
            // finish comes after startActivity, so the game screen replaces the install screen
            // instead of sitting above it.
            act.finish();
            return;
        case 1:
            int flag2 = InstallActivity.NO_FLAGS;
            activity.finish();
            return;
        default:
            InstallActivity act2 = activity;
            // These cancel steps differ from the install button's cancel: native cancel here
            // depends only on the library being loaded, not on nativeInstalling, and no button is
            // disabled.
            act2.running = false;
            try {
                InputStream stream = act2.activeStream;
                if (stream != null) stream.close();
            }
            catch (Throwable e) { }
            NativeBridge nb = NativeBridge.INSTANCE;
            if (nb.isLoaded()) nb.nativeCancelInstall();
            return;
        }
    }
}
