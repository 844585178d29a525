package app.ui2;

import android.content.Intent;
import android.view.View;

import com.teltevo.recomp.GameFolderActivity;
import com.teltevo.recomp.PatchesActivity;

// Click handler for the patch screen's buttons; the action index picks what
// the tap does.
public final class PatchesClickListener implements View.OnClickListener {

    public final int action;

    public final PatchesActivity activity;

    public PatchesClickListener(PatchesActivity patchesActivity, int action) {
        this.action = action;
        this.activity = patchesActivity;
    }

    /**
     * Indices 3 and 6 act at once: 3 goes back (the back button) and 6 opens the game-folder
     * screen through filePicker. The others go through a menu or confirmation with "patch" or
     * "edit": 0-2 delete, 4-5 restore, 7-8 slot menu, 9-10 remove. Any index outside 0-10 deletes
     * "patch".
     */
    @Override
    public final void onClick(View view) {
        PatchesActivity activity = this.activity;
        int defaultFlag;
        switch (action) {
            case 0:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.confirmDelete("edit");
                break;
            case 1:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.confirmDelete("patch");
                break;
            case 2:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.confirmDelete("edit");
                break;
            case 3:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            case 4:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.confirmRestore("patch");
                break;
            case 5:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.confirmRestore("edit");
                break;
            case 6:
                // Returns early because the folder choice comes back through the filePicker
                // launcher, not here.
                activity.filePicker.launch(new Intent(activity, GameFolderActivity.class));
                return;
            case 7:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.showSlotMenu("patch");
                break;
            case 8:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.showSlotMenu("edit");
                break;
            case 9:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.confirmRemove("patch");
                break;
            case 10:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.confirmRemove("edit");
                break;
            default:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                activity.confirmDelete("patch");
                break;
        }
    }
}
