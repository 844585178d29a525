/*
 * Starts a background save of a report file on click. A shared busy flag makes repeated taps start
 * only one worker.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.io.File;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Ref;

public final class ReportSaveClickListener implements View.OnClickListener {
    public final Ref.BooleanRef busy;
    public final Button button;
    public final Activity activity;
    public final File file;

    public ReportSaveClickListener(Ref.BooleanRef busy, Button button, Activity activity, File file) {
        this.busy = busy;
        this.button = button;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        Ref.BooleanRef busy = this.busy;
        // The flag is set and the button disabled on the click thread before the worker starts, so
        // a second tap cannot start another. Only ZipExtractTask receives the flag and button
        // afterwards.
        if (!busy.element) {
            busy.element = true;
            Button button = this.button;
            button.setEnabled(false);
            Activity activity = this.activity;
            Context applicationContext = activity.getApplicationContext();
            // Arguments: start at once, daemon thread, default class loader, thread name
            // report-save, and default priority (-1).
            ThreadsKt.thread(true, true, null, "report-save", -1, new ZipExtractTask(applicationContext, file, activity, busy, button));
        }
    }
}
