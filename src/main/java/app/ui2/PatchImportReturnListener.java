/*
 * Handles a back-style button in the patch importer. showSummary fixes the behaviour at
 * construction: returning to an earlier step or closing the activity.
 */
package app.ui2;

import android.view.View;

import com.teltevo.recomp.PatchImportActivity;

// Either returns to the summary (or the picker when nothing is selected) or closes the importer.
public final class PatchImportReturnListener implements View.OnClickListener {
    public final boolean showSummary;
    public final PatchImportActivity activity;

    public PatchImportReturnListener(boolean z, PatchImportActivity patchImportActivity) {
        this.showSummary = z;
        this.activity = patchImportActivity;
    }

    @Override
    public final void onClick(View view) {
        if (showSummary) {
            // The pending install is cleared before either step is chosen, so returning always
            // cancels it.
            activity.installPending = false;
            // The summary needs both a selected patch and a selected source. The space status is
            // refreshed first so the summary shows current figures.
            if (activity.selectedPatch != null && activity.selectedSource != null) {
                activity.updateSpaceStatus();
                activity.setStep(InstallStep.SUMMARY);
            } else {
                activity.setStep(InstallStep.PICK);
            }
        } else {
            int noFlag = PatchImportActivity.NO_FLAG;
            activity.finish();
        }
    }

}
