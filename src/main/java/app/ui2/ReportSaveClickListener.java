package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.io.File;

/**
 * Saves the report in the background and uses the busy flag to ignore repeated clicks.
 */
public final class ReportSaveClickListener implements View.OnClickListener {
    public final h0.f_2 busy;
    public final Button button;
    public final Activity activity;
    public final File file;

    public ReportSaveClickListener(h0.f_2 busy, Button button, Activity activity, File file) {
        this.busy = busy;
        this.button = button;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        h0.f_2 busy = this.busy;
        // The flag and the disabled button block a second save while one runs. Both are handed to
        // ZipExtractTask.
        if (!busy.a) {
            busy.a = true;
            Button button = this.button;
            button.setEnabled(false);
            Activity activity = this.activity;
            Context applicationContext = activity.getApplicationContext();
            W.j_2.I(true, "report-save", new ZipExtractTask(applicationContext, file, activity, busy, button), 21);
        }
    }
}
