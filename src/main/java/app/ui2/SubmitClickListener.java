/*
 * On click, reads the entered text and starts a diagnostics export with it, unless a request is
 * already pending.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.teltevo.recomp.MainActivity;

public final class SubmitClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final EditText input;
    public final Button button;

    public SubmitClickListener(MainActivity activity, EditText editText, Button button) {
        this.activity = activity;
        this.input = editText;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        int i = MainActivity.DEFAULT_FLAGS;
        String obj = this.input.getText().toString();
        MainActivity activity = this.activity;
        // The updateRequested flag blocks repeat exports; the button is disabled so it can't be
        // pressed again, then passed to DialogActionHandler along with the activity.
        if (!activity.updateRequested) {
            activity.updateRequested = true;
            View button = this.button;
            if (button != null) {
                button.setEnabled(false);
            }
            Diagnostics.startExport(activity, obj, new DialogActionHandler(activity, 1, button));
        }
    }
}
