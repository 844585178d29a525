/*
 * Turns a confirmed dialog tap into a call to activity.installFiles. The call passes the
 * resource_editing_problem text, a PatchResultTask that does the work on the chosen slot, and a
 * PatchesTask.
 */
package app.ui2;

import android.content.DialogInterface;

import com.teltevo.recomp.PatchesActivity;
import com.teltevo.recomp.R;

import app.util.Checks;

// Dialog button handler on the patch screen; the action index picks which
// patch operation runs after the confirmation.
public final class PatchesDialogListener implements DialogInterface.OnClickListener {

    public final int action;

    public final PatchesActivity activity;

    /**
     * Passed on to PatchResultTask: true targets the PATCH slot and false targets EDITED_DATA.
     */
    public final boolean patched;

    public PatchesDialogListener(int action, PatchesActivity patchesActivity, boolean patched) {
        this.action = action;
        this.activity = patchesActivity;
        this.patched = patched;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        final PatchesActivity activity = this.activity;
        final boolean patched = this.patched;
        int defaultFlag;
        String message;
        switch (action) {
            // Action 0 maps to PatchResultTask mode 1, which deletes the backup.
            case 0:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                message = activity.getString(R.string.resource_editing_problem);
                Checks.checkNotNullExpressionValue(message, "getString(...)");
                activity.installFiles(message, new PatchResultTask(1, activity, patched), new PatchesTask(activity, 1));
                break;
            // Action 1 maps to mode 0, which restores the backup.
            case 1:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                message = activity.getString(R.string.resource_editing_problem);
                Checks.checkNotNullExpressionValue(message, "getString(...)");
                activity.installFiles(message, new PatchResultTask(0, activity, patched), new PatchesTask(activity, 1));
                break;
            // Any other action maps to mode 2, which removes the patch. It is the only case that
            // gives PatchesTask 0 instead of 1.
            default:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                message = activity.getString(R.string.resource_editing_problem);
                Checks.checkNotNullExpressionValue(message, "getString(...)");
                activity.installFiles(message, new PatchResultTask(2, activity, patched), new PatchesTask(activity, 0));
                break;
        }
    }
}
