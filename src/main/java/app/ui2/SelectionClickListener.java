/*
 * Applies a performance-tier preset when its button is clicked. The tier's graphics values are
 * copied into the shared SettingsDraft, a few fields are forced to fixed values, and the preset
 * name is recorded. Then every bound view is refreshed from the draft. The shared updating flag is
 * raised around the refresh, so change listeners such as ToggleChangeListener skip the
 * programmatic updates instead of clearing the preset selection.
 */
package app.ui2;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

public final class SelectionClickListener implements View.OnClickListener {
    /**
     * Indexed by index, which must lie within the array bounds.
     */
    public final PerformanceTier[] tiers;
    public final int index;
    public final SettingsDraft draft;
    public final Ref.BooleanRef updating;
    public final TextView labelText;
    public final Activity activity;
    public final TextView detailText;
    public final TextView valueText;
    public final SeekBar firstSeekBar;
    public final SeekBar secondSeekBar;
    public final SeekBar thirdSeekBar;
    public final SwitchCompat firstSwitch;
    public final SwitchCompat secondSwitch;
    public final SwitchCompat thirdSwitch;
    public final SwitchCompat fourthSwitch;
    public final SwitchCompat fifthSwitch;
    public final ArrayList presetButtons;

    public SelectionClickListener(PerformanceTier[] tiers, int index, SettingsDraft draft, Ref.BooleanRef updating, TextView labelText,
            Activity activity, TextView detailText, TextView valueText, SeekBar firstSeekBar, SeekBar secondSeekBar,
            SeekBar thirdSeekBar, SwitchCompat firstSwitch, SwitchCompat secondSwitch, SwitchCompat thirdSwitch,
            SwitchCompat fourthSwitch, SwitchCompat fifthSwitch, ArrayList presetButtons) {
        this.tiers = tiers;
        this.index = index;
        this.draft = draft;
        this.updating = updating;
        this.labelText = labelText;
        this.activity = activity;
        this.detailText = detailText;
        this.valueText = valueText;
        this.firstSeekBar = firstSeekBar;
        this.secondSeekBar = secondSeekBar;
        this.thirdSeekBar = thirdSeekBar;
        this.firstSwitch = firstSwitch;
        this.secondSwitch = secondSwitch;
        this.thirdSwitch = thirdSwitch;
        this.fourthSwitch = fourthSwitch;
        this.fifthSwitch = fifthSwitch;
        this.presetButtons = presetButtons;
    }

    @Override
    public final void onClick(View view) {
        PerformanceTier[] tiers = this.tiers;
        int index = this.index;
        GraphicsPreset settingsForTier = GameSupport.settingsForTier(tiers[index]);
        SettingsDraft draft = this.draft;
        draft.sceneScale = settingsForTier.sceneScalePercent;
        // For every tier, render scale is reset to 1, the heat toggle is turned on and crowd is
        // turned off, whatever the preset holds.
        draft.renderScale = 1;
        draft.multisampling = settingsForTier.multisampling;
        draft.fsr = settingsForTier.fsr;
        draft.fpsLimit = settingsForTier.fpsLimit;
        draft.heatScale = true;
        draft.loadScale = settingsForTier.loadScale;
        draft.crowd = false;
        // The enum constant's name is what identifies the chosen preset in the draft.
        draft.preset = tiers[index].name();
        Ref.BooleanRef updating = this.updating;
        // Suppress change listeners while the views are refreshed
        updating.element = true;
        GameSupport.bindSettings(labelText, activity, draft, detailText, valueText, firstSeekBar, secondSeekBar,
                thirdSeekBar, firstSwitch, secondSwitch, thirdSwitch, fourthSwitch, fifthSwitch, tiers, presetButtons);
        // Lowered again so that later user edits are handled and clear the preset as usual.
        updating.element = false;
    }
}
