/*
 * Lets a patch task run as a Function0 on any thread and turns whatever it produces into one
 * OperationResult. That result, together with the success callback and the dialog, then goes to a
 * PatchTaskRunnable on the activity's UI thread.
 */
package app.ui2;

import androidx.appcompat.app.AlertDialog;

import com.teltevo.recomp.PatchesActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Runs a patch task and posts its result to the UI thread; a throw becomes a FAILED result. */
public final class GuardedTaskRunner implements Function0 {
    public final Function0 task;
    public final PatchesActivity activity;
    public final Function0 onSuccess;
    public final AlertDialog uiHandler;

    public GuardedTaskRunner(Function0 task, PatchesActivity activity, Function0 onSuccess, AlertDialog uiHandler) {
        this.task = task;
        this.activity = activity;
        this.onSuccess = onSuccess;
        this.uiHandler = uiHandler;
    }

    @Override public Object invoke() {
        Function0 runner = task;
        int flag = PatchesActivity.DEFAULT_FLAG;
        OperationResult r;
        try {
            // The task must return an OperationResult. Anything else throws ClassCastException,
            // which the catch below also reports as FAILED.
            r = (OperationResult)runner.invoke();
        }
        catch (Throwable t) {
            FailureKind failure = FailureKind.FAILED;
            String message = t.getMessage();
            // A null message falls back to toString, so a bare NullPointerException still yields
            // the text java.lang.NullPointerException.
            String description = message == null ? t.toString() : message;
            r = new OperationResult(failure, description);
        }
        AlertDialog handler = uiHandler;
        // The result and the dialog are handled on the UI thread, because this invoke may be
        // running on a worker thread.
        activity.runOnUiThread(new PatchTaskRunnable(activity, r, onSuccess, handler, 4));
        return Unit.INSTANCE;
    }
}
