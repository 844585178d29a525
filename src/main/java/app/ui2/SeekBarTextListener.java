/*
 * Keeps a label in step with a seek bar: each progress change, whether from the user or from code,
 * is formatted into the label, and only user changes go to the onUserChanged callback.
 */
package app.ui2;

import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SeekBarTextListener implements SeekBar.OnSeekBarChangeListener {
    public final Function1 formatter;
    public final Function1 onUserChanged;
    public final TextView label;

    public SeekBarTextListener(TextView textView, Function1 formatter, Function1 onUserChanged) {
        this.label = textView;
        this.formatter = formatter;
        this.onUserChanged = onUserChanged;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(seekBar, "view");
        // The progress int is boxed to Integer for the formatter, which must return a
        // CharSequence.
        this.label.setText((CharSequence) this.formatter.invoke(progress));
        if (fromUser) {
            this.onUserChanged.invoke(progress);
        }
    }

    /**
     * Touch start and stop do nothing beyond the null check.
     */
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        Intrinsics.checkNotNullParameter(bar, "bar");
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        Intrinsics.checkNotNullParameter(bar, "bar");
    }
}
