/*
 * Runnable that shows a message as a long toast on the settings screen; kind 0 stops there, and
 * any other kind also refreshes the save list afterwards.
 */
package app.ui2;

import android.widget.Toast;

import com.teltevo.recomp.SettingsActivity;

public final class ToastRunnable implements Runnable {
    public final SettingsActivity activity;
    public final String message;
    public final int kind;

    /**
     * Argument order is activity, message, kind, which differs from the field order.
     */
    public ToastRunnable(SettingsActivity settingsActivity, String str, int i) {
        this.kind = i;
        this.activity = settingsActivity;
        this.message = str;
    }

    @Override
    public final void run() {
        String str = this.message;
        SettingsActivity settingsActivity = this.activity;
        // Both branches show the same long toast, and kind only decides whether refreshSaveList
        // follows.
        switch (this.kind) {
            case 0:
                Toast.makeText(settingsActivity, str, Toast.LENGTH_LONG).show();
                return;
            default:
                Toast.makeText(settingsActivity, str, Toast.LENGTH_LONG).show();
                settingsActivity.refreshSaveList();
                return;
        }
    }
}
