package app.ui2;

import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Passes a switch change to its draft setter and then drops the preset selection.
 */
public final class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final h0.f_2 updating;
    public final g0.l_2 setter;
    public final SettingsDraft draft;
    public final ArrayList presetButtons;

    public ToggleChangeListener(h0.f_2 updating, g0.l_2 setter, SettingsDraft draft, ArrayList presetButtons) {
        this.updating = updating;
        this.setter = setter;
        this.draft = draft;
        this.presetButtons = presetButtons;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        h0.f_2 updating = this.updating;
        // Changes made while updating is set come from view binding in SelectionClickListener.
        // They are ignored so the preset stays selected.
        if (!updating.a) {
            Boolean value = checked;
            this.setter.c(value);
            GameSupport.clearPresetSelection(updating, draft, presetButtons);
        }
    }
}
