/*
 * Applies a render-scale slider to a settings draft as the user drags it. The slider position is
 * stored as scale plus one, the label text is refreshed, a second seek bar held by the listener is
 * enabled only at scale 1, and the listener then calls GameSupport.clearPresetSelection with the
 * shared flag, the settings and the item list.
 */
package app.ui2;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    public final Activity context;
    public final SettingsDraft settings;
    public final Ref.BooleanRef refresher;
    public final ArrayList items;
    public final TextView label;
    /**
     * Separate from the bar passed to the callbacks; this one is the bar whose enabled state
     * follows the scale.
     */
    public final SeekBar seekBar;

    public SeekBarProgressListener(SettingsDraft settings, TextView textView, Activity activity, SeekBar seekBar, Ref.BooleanRef refresher, ArrayList items) {
        this.settings = settings;
        this.label = textView;
        this.context = activity;
        this.seekBar = seekBar;
        this.refresher = refresher;
        this.items = items;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        Intrinsics.checkNotNullParameter(seekBar, "bar");
        // Only user-driven changes count, so setting progress from code does not rewrite settings
        // or clear the preset.
        if (!z) {
            return;
        }
        // Progress is zero-based, so progress 0 gives scale 1 and progress 2 gives scale 3.
        this.settings.renderScale = i + 1;
        this.label.setText(this.context.getString(2131558842, new Object[]{Integer.valueOf(this.settings.renderScale)}));
        boolean z2 = this.settings.renderScale == 1;
        SeekBar seekBar2 = this.seekBar;
        // The second bar is enabled only at scale 1; at scale 3, for example, it is disabled.
        seekBar2.setEnabled(z2);
        GameSupport.clearPresetSelection(this.refresher, this.settings, this.items);
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Start and stop of tracking do nothing beyond the null check on the bar.
        Intrinsics.checkNotNullParameter(seekBar, "bar");
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "bar");
    }
}
