/*
 * Updates the install screen's progress bar and text from byte counts captured when the update was
 * created.
 */
package app.ui2;

import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltevo.recomp.InstallActivity;
import com.teltevo.recomp.R;

import app.util.Checks;

// Shows the copied byte count, and the share of the expected size when it is
// known, on the install screen.
public final class ProgressUpdate implements Runnable {

    public final long total;

    public final InstallActivity activity;

    public final long done;

    public ProgressUpdate(long total, InstallActivity installActivity, long done) {
        this.total = total;
        this.activity = installActivity;
        this.done = done;
    }

    @Override
    public final void run() {
        long total = this.total;
        InstallActivity activity2 = this.activity;
        long done = this.done;
        // With no known total, the bar is left as it is and only the text changes.
        if (total > 0) {
            ProgressBar progressBar = activity2.progress;
            if (progressBar != null) {
                // Progress is in thousandths of total: 9 MiB done of 36 MiB gives 9437184 * 1000 /
                // 37748736 = 250.
                progressBar.setProgress((int) ((done * 1000) / total));
            } else {
                // Raised when the view field has not been set yet.
                Checks.throwUninitialized("progress");
                throw null;
            }
        }
        TextView textView = activity2.progressText;
        if (textView != null) {
            // formatFileSize turns done into a readable size for the install_downloading text.
            textView.setText(activity2.getString(R.string.install_downloading, new Object[]{Formatter.formatFileSize(activity2, done)}));
        } else {
            Checks.throwUninitialized("progressText");
            throw null;
        }
    }
}
