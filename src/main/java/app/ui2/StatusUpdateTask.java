/*
 * Runs on a GameActivity's UI thread with two modes. Mode 0 sends a status message either to the
 * stats overlay or, for the recognised failure prefixes, to a notice dialog. Any other mode
 * formats the text into a string resource and shows it as a toast.
 */
package app.ui2;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltevo.recomp.GameActivity;

import kotlin.text.StringsKt;

public final class StatusUpdateTask implements Runnable {
    public final int mode;
    public final GameActivity activity;
    public final String text;

    public StatusUpdateTask(GameActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        GameActivity activity = this.activity;
        String text = this.text;
        switch (mode) {
            case 0:
                {
                    int flags = GameActivity.NO_FLAGS;
                    // Nothing is shown once the activity is finishing, so no dialog is attached to
                    // a closing window.
                    if (!activity.isFinishing()) {
                        // Text starting with any of these three prefixes goes to the dialog;
                        // matching is case-sensitive, so "gpu lacks" would not match.
                        if (!StringsKt.startsWith(text, "GPU lacks", false) && !StringsKt.startsWith(text, "Failed to", false) && !StringsKt.startsWith(text, "No Vulkan", false)) {
                            // Empty text is dropped, and the overlay is written only when the HUD
                            // level is non-zero.
                            if (text.length() > 0) {
                                GameSettings prefs = activity.prefs;
                                if (prefs.getHudLevel() != 0) {
                                    TextView statsText = activity.statsText;
                                    statsText.setText(text);
                                }
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Renderer Notice");
                            builder.setMessage(text.concat("\n\nYour device GPU does not provide Vulkan 1.3 or VK_KHR_dynamic_rendering. The game will run in headless mode without video output. Check the log for details."));
                            // GameDialogClickListener mode 1 backs the View Log button, while
                            // Continue Headless only closes the dialog.
                            GameDialogClickListener listener = new GameDialogClickListener(activity, 1);
                            builder.setPositiveButton("View Log", listener);
                            builder.setNegativeButton("Continue Headless", null);
                            builder.show();
                        }
                    }
                    return;
                }
            default:
                {
                    int flags = GameActivity.NO_FLAGS;
                    // The text fills the format argument of the string resource.
                    String string = activity.getString(2131558619, text);
                    activity.showToast(string);
                    return;
                }
        }
    }
}
