/*
 * Wires the neutral button of an AlertDialog after the dialog is shown, choosing by mode between
 * submitting typed text in MainActivity and saving a report file.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.teltevo.recomp.MainActivity;

import java.io.File;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final int mode;
    public final AlertDialog dialog;
    public final Activity activity;
    public final Object extra;

    public DialogShowListener(AlertDialog appDialog, Activity activity, Object obj, int i) {
        this.mode = i;
        this.dialog = appDialog;
        this.activity = activity;
        this.extra = obj;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Activity activity = this.activity;
        Object extra = this.extra;
        AlertDialog appDialog = this.dialog;
        switch (mode) {
            case 0: {
                // getButton(-3) is BUTTON_NEUTRAL, and the buttons exist only after the dialog is
                // shown, which is why this runs in onShow. Setting a listener on the button itself
                // replaces the dialog's own click handling, which would otherwise dismiss it.
                Button button = appDialog.getButton(-3);
                EditText text = (EditText) extra;
                MainActivity mainActivity = (MainActivity) activity;
                button.setOnClickListener(new SubmitClickListener(mainActivity, text, button));
                return;
            }
            default: {
                Button button = appDialog.getButton(-3);
                // A new flag, false at first, is made on every show and shared only with this
                // dialog's click listener.
                Ref.BooleanRef ref = new Ref.BooleanRef();
                File file = (File) extra;
                button.setOnClickListener(new ReportSaveClickListener(ref, button, activity, file));
                return;
            }
        }
    }
}
