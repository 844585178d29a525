/*
 * Reports the outcome of a background export on the UI thread. It clears the shared flag,
 * re-enables the button and shows a long toast. Nothing is done if the activity is already
 * finishing or destroyed.
 */
package app.ui2;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import app.prefs.HashStringUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ShowResultRunnable implements Runnable {
    public final Activity activity;
    public final String message;
    public final Ref.BooleanRef progress;
    public final File file;
    public final Button button;

    public ShowResultRunnable(Activity activity, Ref.BooleanRef progress, Button button, String str, File file) {
        this.progress = progress;
        this.button = button;
        this.activity = activity;
        this.message = str;
        this.file = file;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Ref.BooleanRef progress = this.progress;
        View view = this.button;
        Activity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        progress.element = false;
        try {
            // Any exception from re-enabling the button is swallowed so the toast is still shown.
            view.setEnabled(true);
        } catch (Throwable unused) {
        }
        String text = this.message;
        // A null message is replaced by a default text that names the file under the fixed
        // "Download/PES18/" folder path.
        if (text == null) {
            text = activity.getString(2131558483, new Object[]{HashStringUtils.concatStrings("Download/PES18/", this.file.getName())});
        }
        Intrinsics.checkNotNull(text);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, text, 1).show();
    }
}
