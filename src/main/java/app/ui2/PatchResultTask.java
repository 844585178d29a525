package app.ui2;

import com.teltevo.recomp.PatchesActivity;

import app.install.InstallSlot;
import kotlin.jvm.functions.Function0;

// Runs the chosen patch operation on the patch slot or the edited data slot.
public final class PatchResultTask implements Function0 {

    public final int mode;

    public final boolean edited;

    public final PatchesActivity activity;

    public PatchResultTask(int mode, PatchesActivity patchesActivity, boolean edited) {
        this.mode = mode;
        this.edited = edited;
        this.activity = patchesActivity;
    }

    /**
     * Mode 0 restores the backup, mode 1 deletes it, and any other mode removes the patch.
     * edited true picks the PATCH slot and false picks EDITED_DATA. A null activity returns
     * NO_GAME_FOLDER without touching any slot.
     */
    @Override
    public final Object invoke() {
        InstallSlot editedSlot = InstallSlot.EDITED_DATA;
        InstallSlot patchSlot = InstallSlot.PATCH;
        PatchesActivity activity = this.activity;
        boolean patched = this.edited;
        FailureKind noGameFolder = FailureKind.NO_GAME_FOLDER;
        int defaultFlag;
        switch (mode) {
            case 0:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                return patched ? activity == null ? new OperationResult(noGameFolder, 2) : GameSupport.restorePatch(activity, patchSlot) : activity == null ? new OperationResult(noGameFolder, 2) : GameSupport.restorePatch(activity, editedSlot);
            case 1:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                return patched ? activity == null ? new OperationResult(noGameFolder, 2) : GameSupport.deleteBackup(activity, patchSlot) : activity == null ? new OperationResult(noGameFolder, 2) : GameSupport.deleteBackup(activity, editedSlot);
            default:
                defaultFlag = PatchesActivity.DEFAULT_FLAG;
                return patched ? activity == null ? new OperationResult(noGameFolder, 2) : GameSupport.removePatch(activity, patchSlot) : activity == null ? new OperationResult(noGameFolder, 2) : GameSupport.removePatch(activity, editedSlot);
        }
    }
}
