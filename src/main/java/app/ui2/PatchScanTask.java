package app.ui2;

import app.archive.ArchiveSource;
import app.archive.PatchException;
import app.archive.PatchPlan;
import app.install.InstallSelection;
import app.prefs.ResultDispatcher;
import com.teltevo.recomp.PatchImportActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Background worker: opens the spec's archive, reads its part count, scans the patch and posts the
// outcome (summary, patch error or other failure) to the UI thread.
public final class PatchScanTask implements Function0 {

    public final PatchSourceSpec task;
    public final PatchImportActivity activity;
    public final int requestId;

    public PatchScanTask(PatchSourceSpec task, PatchImportActivity activity, int requestId) {
        this.task = task;
        this.activity = activity;
        this.requestId = requestId;
    }

    /**
     * Runs off the UI thread. Every outcome is posted back through runOnUiThread and carries
     * requestId.
     */
    @Override
    public final Object invoke() {
        int id = PatchImportActivity.NO_FLAG;
        try {
            // lets the PatchException handler below compile whether or not the calls declare it
            if (false) {
                throw (PatchException) null;
            }
            // If opening fails there is nothing to close, and the failure goes straight to the
            // handlers below.
            ArchiveSource src = task.open(activity);
            int parts;
            PatchPlan plan;
            try {
                parts = src.getPartCount();
                plan = GameSupport.scanPatch(src, GameSupport.installedSize(new InstallSelection(true, true, true), activity));
            } finally {
                // The source is closed before anything is posted. A close failure is ignored so it
                // cannot replace the scan's result or exception.
                try {
                    src.close();
                } catch (Throwable e) {
                }
            }
            activity.runOnUiThread(new ImportSummaryUpdate(requestId, activity, parts, plan));
        } catch (PatchException e) {
            activity.runOnUiThread(new ImportErrorHandler(requestId, activity, e, task));
        } catch (Throwable e) {
            // Any other failure, including RuntimeException and Error, is routed to
            // ResultDispatcher with mode 2.
            activity.runOnUiThread(new ResultDispatcher(requestId, activity, e, 2));
        }
        return Unit.INSTANCE;
    }
}
