package app.ui2;

import android.view.View;

import com.teltevo.recomp.CapturesActivity;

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
        // The type of target depends on mode: CapturesActivity for modes 0 and 1, g0.a_2
        // otherwise. A mismatch throws ClassCastException on click.
        switch (this.mode) {
            case 0:
                ((CapturesActivity) obj).g().c();
                return;
            case 1:
                CapturesActivity activity = (CapturesActivity) obj;
                // Mode 1 only shows a confirmation. The action itself runs from the
                // DialogButtonListener handed to the builder.
                f.g builder = new f.g(activity);
                builder.g(2131558473);
                builder.c(2131558474);
                builder.d(2131558459, null);
                builder.f(2131558473, new DialogButtonListener(0, activity));
                builder.h();
                return;
            default:
                ((g0.a_2) obj).a();
                return;
        }
    }
}
