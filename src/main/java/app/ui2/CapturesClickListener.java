/*
 * Routes clicks on the captures screen to one of three actions, chosen by an integer mode; the
 * type of the target object depends on that mode.
 */
package app.ui2;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.teltevo.recomp.CapturesActivity;

import kotlin.jvm.functions.Function0;

public final class CapturesClickListener implements View.OnClickListener {

    public final int mode;
    public final Object target;

    public CapturesClickListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        Object obj = this.target;
        // Modes 0 and 1 need a CapturesActivity target and any other mode needs a Function0, or
        // the cast throws ClassCastException. Mode 1 asks for confirmation first: the negative
        // button has no listener and only closes the dialog, while the positive one hands over to
        // DialogClickListener mode 0.
        switch (this.mode) {
            case 0:
                ((CapturesActivity) obj).getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1:
                CapturesActivity activity = (CapturesActivity) obj;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(2131558473);
                builder.setMessage(2131558474);
                builder.setNegativeButton(2131558459, null);
                builder.setPositiveButton(2131558473, new DialogClickListener(0, activity));
                builder.show();
                return;
            default:
                ((Function0) obj).invoke();
                return;
        }
    }
}
