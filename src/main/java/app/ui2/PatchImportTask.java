/*
 * Resolves the import state for a list of paths, then posts the outcome to the activity's UI
 * thread through a ResultDispatcher that carries the request code.
 */
package app.ui2;

import app.prefs.ResultDispatcher;
import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.R;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.List;

public final class PatchImportTask implements Function0 {
    public final int requestCode;
    public final PatchImportActivity activity;
    public final boolean replace;
    public final Object paths;

    /**
     * Argument order is activity, path list, replace flag, request code.
     */
    public PatchImportTask(PatchImportActivity patchImportActivity, List list, boolean z, int i) {
        this.activity = patchImportActivity;
        this.paths = list;
        this.replace = z;
        this.requestCode = i;
    }

    @Override
    public final Object invoke() {
        Object failureResult;
        PatchImportActivity activity = this.activity;
        List list = (List) this.paths;
        boolean z = this.replace;
        // Any throwable from resolveState is caught as a failure and replaced by an InstallRequest
        // holding an InterruptedResult with the state-error text, so an error still reaches the
        // dispatcher as a request.
        try {
            failureResult = activity.resolveState(list, z);
        } catch (Throwable th) {
            failureResult = ResultKt.createFailure(th);
        }
        if (failureResult instanceof Result.Failure) {
            failureResult = new InstallRequest(new InterruptedResult(activity.getString(R.string.patch_error_state)), "state", "", "");
        }
        activity.runOnUiThread(new ResultDispatcher(this.requestCode, activity, (InstallRequest) failureResult, 1));
        return Unit.INSTANCE;
    }
}
