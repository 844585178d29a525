/*
 * Carries one progress snapshot (bytes done, total bytes, current name and count) and, when run,
 * writes it to the install screen's progress bar and progress text. It reads the activity's views,
 * so it must run on the UI thread.
 */
package app.ui2;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltevo.recomp.InstallActivity;
import kotlin.jvm.internal.Intrinsics;

/** Publishes install progress back to the UI thread. */
public final class InstallProgressUpdate implements Runnable {
    public final InstallActivity activity;
    public final long total;
    public final long done;
    public final String name;
    public final int count;

    public InstallProgressUpdate(InstallActivity activity, long total, long done, String name, int count) {
        this.activity = activity;
        this.total = total;
        this.done = done;
        this.name = name;
        this.count = count;
    }

    @Override public void run() {
        InstallActivity act = activity;
        long t = total;
        long d = done;
        ProgressBar progress = act.progress;
        if (progress == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
            throw null;
        }
        // Progress is in thousandths: done 512 of a total of 2048 gives 250. A total of 0 or less
        // shows 0 and avoids dividing by zero.
        progress.setProgress(t > 0L ? (int)(d * 1000L / t) : 0);
        TextView textView = act.progressText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressText");
            throw null;
        }
        // The name and the count fill the progress format string, in that order.
        textView.setText((CharSequence)act.getString(2131558493, name, count));
    }
}
