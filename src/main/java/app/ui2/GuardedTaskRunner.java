package app.ui2;

import com.teltevo.recomp.PatchesActivity;

/** Runs a patch task and posts its result to the UI thread; a throw becomes a FAILED result. */
public final class GuardedTaskRunner implements g0.a_2 {
    public final g0.a_2 task;
    public final PatchesActivity activity;
    public final g0.a_2 onSuccess;
    public final f.h_2 uiHandler;

    public GuardedTaskRunner(g0.a_2 task, PatchesActivity activity, g0.a_2 onSuccess, f.h_2 uiHandler) {
        this.task = task;
        this.activity = activity;
        this.onSuccess = onSuccess;
        this.uiHandler = uiHandler;
    }

    @Override public Object a() {
        g0.a_2 runner = task;
        int flag = PatchesActivity.DEFAULT_FLAG;
        OperationResult r;
        try {
            // The cast sits inside the try, so a task that returns something other than an
            // OperationResult also becomes a FAILED result.
            r = (OperationResult)runner.a();
        }
        catch (Throwable t) {
            FailureKind failure = FailureKind.FAILED;
            String message = t.getMessage();
            // A throwable with no message is described by its toString, which still names its
            // class.
            String description = message == null ? t.toString() : message;
            r = new OperationResult(failure, description);
        }
        f.h_2 handler = uiHandler;
        // The result is always posted, whether it succeeded or failed. Mode 4 of PatchTaskRunnable
        // gets onSuccess and the handler.
        activity.runOnUiThread(new PatchTaskRunnable(activity, r, onSuccess, handler, 4));
        return V.f_2.c;
    }
}
