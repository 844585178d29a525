/*
 * Links one AlertDialog to a text field's keyboard action. The dialog must be shown before the
 * action arrives, since AlertDialog.getButton returns null until then.
 */
package app.ui2;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltevo.recomp.GameActivity;

// Presses the dialog's positive button when the keyboard's "done" action is used.
public final class DialogEditorActionListener implements TextView.OnEditorActionListener {
    public final AlertDialog dialog;

    public DialogEditorActionListener(AlertDialog appDialog) {
        this.dialog = appDialog;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        int noFlags = GameActivity.NO_FLAGS;
        // 6 is EditorInfo.IME_ACTION_DONE and -1 is DialogInterface.BUTTON_POSITIVE. Returning
        // true consumes the action, while any other action returns false so the keyboard's default
        // handling continues.
        if (i == 6) {
            dialog.getButton(-1).performClick();
            return true;
        }
        return false;
    }

}
