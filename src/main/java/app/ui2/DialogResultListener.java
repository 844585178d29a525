/*
 * Adapts a Kotlin callback to a dialog click listener, so a button press reports null or an empty
 * string to the callback depending on mode. The dialog and the button pressed are not passed on.
 */
package app.ui2;

import android.content.DialogInterface;

import com.teltevo.recomp.PatchImportActivity;
import kotlin.jvm.functions.Function1;

public final class DialogResultListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Function1 callback;

    // mode 0 passes null to the callback, any other mode passes ""
    public DialogResultListener(Function1 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final int noFlag = PatchImportActivity.NO_FLAG;
        switch(mode) {
            case 0 -> callback.invoke(null);
            default -> callback.invoke("");
        }
    }
}
