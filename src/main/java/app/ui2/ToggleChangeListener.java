/*
 * Passes a switch change into the settings draft through the given setter, then calls
 * clearPresetSelection with the shared flag, draft and preset buttons. Changes made while the
 * updating flag is set, as during a preset refresh, are skipped entirely.
 */
package app.ui2;

import android.widget.CompoundButton;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Ref.BooleanRef updating;
    public final Function1 setter;
    public final SettingsDraft draft;
    public final ArrayList presetButtons;

    public ToggleChangeListener(Ref.BooleanRef updating, Function1 setter, SettingsDraft draft, ArrayList presetButtons) {
        this.updating = updating;
        this.setter = setter;
        this.draft = draft;
        this.presetButtons = presetButtons;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        Ref.BooleanRef updating = this.updating;
        // A skipped change neither reaches the draft nor clears the preset.
        if (!updating.element) {
            Boolean value = checked;
            this.setter.invoke(value);
            GameSupport.clearPresetSelection(updating, draft, presetButtons);
        }
    }
}
