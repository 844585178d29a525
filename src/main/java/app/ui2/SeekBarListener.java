/*
 * Applies user drags of a SeekBar to one field of a SettingsDraft: kind 0 maps progress to
 * sceneScale, any other kind maps it to fpsLimit. Each user change writes the draft, rewrites the
 * label through a formatted string resource and calls GameSupport.clearPresetSelection with the
 * shared flag and list. The touch start and stop callbacks only check that the bar is non-null.
 */
package app.ui2;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final Activity activity;
    public final Ref.BooleanRef progress;
    public final TextView label;
    public final ArrayList list;
    public final SettingsDraft settings;

    public SeekBarListener(SettingsDraft tierSettings, TextView textView, Activity activity, Ref.BooleanRef progress, ArrayList arrayList, int i) {
        this.kind = i;
        this.settings = tierSettings;
        this.label = textView;
        this.activity = activity;
        this.progress = progress;
        this.list = arrayList;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        switch (this.kind) {
            case 0:
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                // Changes made in code report fromUser false and are ignored, so setting the bar's
                // initial position changes nothing.
                if (z) {
                    // Steps of 5 from 50: progress 0 gives 50, progress 10 gives 100.
                    int i2 = (i * 5) + 50;
                    this.settings.sceneScale = i2;
                    this.label.setText(activity.getString(2131558843, new Object[]{Integer.valueOf(i2)}));
                    GameSupport.clearPresetSelection(this.progress, this.settings, this.list);
                    break;
                }
                break;
            default:
                Activity activity2 = this.activity;
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                if (z) {
                    // Steps of 5 from 30: progress 0 gives 30, progress 6 gives 60.
                    int i3 = (i * 5) + 30;
                    this.settings.fpsLimit = i3;
                    this.label.setText(activity2.getString(2131558834, new Object[]{Integer.valueOf(i3)}));
                    GameSupport.clearPresetSelection(this.progress, this.settings, this.list);
                    break;
                }
                break;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                break;
            default:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                break;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                break;
            default:
                Intrinsics.checkNotNullParameter(seekBar, "bar");
                break;
        }
    }
}
