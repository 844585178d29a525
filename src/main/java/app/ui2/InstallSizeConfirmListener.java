/*
 * Confirms an install from a chosen source after checking free space. If too little space is free,
 * it shows an alert with the free amount and stops. Otherwise it marks the install screen as
 * running, sets the progress bar mode from the expected size and copies the source URI into the
 * target file on a new thread named import. All values are captured at construction, so the check
 * uses the sizes known when the dialog was built.
 */
package app.ui2;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.ProgressBar;

import com.teltevo.recomp.InstallActivity;

import androidx.appcompat.app.AlertDialog;

import app.util.Checks;
import kotlin.concurrent.ThreadsKt;

import java.io.File;

public final class InstallSizeConfirmListener implements DialogInterface.OnClickListener {
    public final InstallActivity activity;
    public final long expectedSize;
    public final File file;
    public final long freeBytes;
    public final long requiredBytes;
    public final Uri uri;

    public InstallSizeConfirmListener(long requiredBytes, long freeBytes, InstallActivity activity,
                                      Uri uri, File file, long expectedSize) {
        this.requiredBytes = requiredBytes;
        this.freeBytes = freeBytes;
        this.activity = activity;
        this.uri = uri;
        this.file = file;
        this.expectedSize = expectedSize;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        final long required = requiredBytes;
        final long free = freeBytes;
        final InstallActivity act = activity;
        final Uri srcUri = uri;
        final File dstFile = file;
        final long resolvedSize = expectedSize;
        int i = InstallActivity.NO_FLAGS;

        // A required size of 0 or less skips the check; for example, 5 GB required with 3 GB free
        // shows the alert and returns without copying.
        if (required > 0L && free < required) {
            AlertDialog.Builder alert = new AlertDialog.Builder(act);
            String msg = (String)act.getString(2131558636, Formatter.formatFileSize((android.content.Context)act, free));
            alert.setMessage(msg);
            // The button has no listener, so it only dismisses the alert.
            alert.setPositiveButton(2131558490, null);
            alert.show();
            return;
        }
        // running is set and the UI switched before the thread starts, so the cancel handlers
        // already see an install in progress.
        act.running = true;
        act.showRunning(true);
        ProgressBar activityProgress = act.progress;
        if (activityProgress == null) { Checks.throwUninitialized("progress"); throw null; }
        // A size of 0 or less means no fraction can be computed, so the bar runs indeterminate.
        activityProgress.setIndeterminate(resolvedSize > 0L ? false : true);
        // Starts a non-daemon thread at once, with no class loader override, the name import and
        // priority -1, which leaves the default priority.
        ThreadsKt.thread(true, false, null, "import", -1, new CopyStreamTask(act, srcUri, dstFile, resolvedSize));
    }
}
