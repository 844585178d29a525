/*
 * Invoked as a Function0 callback. Both modes reload the activity's patch list and return Unit, so
 * it fits wherever a callback with no result is expected.
 */
package app.ui2;

import android.widget.Toast;

import com.teltevo.recomp.PatchesActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Refreshes the patch list; mode 0 also shows a toast. */
public final class PatchesTask implements Function0 {
    public final int mode;
    public final PatchesActivity activity;

    public PatchesTask(PatchesActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public Object invoke() {
        PatchesActivity activity = this.activity;
        switch (mode) {
        case 0:
            int flag = PatchesActivity.DEFAULT_FLAG;
            activity.refreshList();
            // The toast is shown only after refreshList returns.
            Toast.makeText(activity, 2131558787, 0).show();
            return Unit.INSTANCE;
        default:
            int flag2 = PatchesActivity.DEFAULT_FLAG;
            activity.refreshList();
            return Unit.INSTANCE;
        }
    }
}
