package app.ui2;

import android.content.DialogInterface;

import com.teltevo.recomp.CapturesActivity;

/**
 * The actions on one capture: item 0 shares it, 1 saves it to Downloads, 2 asks before deleting
 * it, and the positive button of that question deletes it.
 */
public final class CaptureActionListener implements DialogInterface.OnClickListener {
    public final CapturesActivity activity;
    public final CaptureItem capture;

    public CaptureActionListener(CapturesActivity activity, CaptureItem capture) {
        this.activity = activity;
        this.capture = capture;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 2) {
            activity.showDeleteDialog(capture);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            new Thread(new CaptureExportTask(capture, activity)).start();
        } else {
            // Zipping and copying run off the UI thread; the task posts its outcome back.
            new Thread(new CaptureExportTask(activity, capture, which)).start();
        }
    }
}
