/*
 * Saves the controller button style chosen in a settings radio group: the PlayStation button
 * stores "playstation" under the "buttonStyle" preference, and any other checked id stores "xbox".
 */
package app.ui2;

import android.widget.RadioGroup;

import com.teltevo.recomp.R;
import com.teltevo.recomp.SettingsActivity;
import app.util.Checks;

public final class ButtonStyleListener implements RadioGroup.OnCheckedChangeListener {
    public final SettingsActivity settingsActivity;

    public ButtonStyleListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        final boolean isPlayStation = checkedId == R.id.button_style_playstation;
        final String buttonStyle = isPlayStation ? "playstation" : "xbox";
        final GameSettings prefs = settingsActivity.prefs;
        // prefs must be set before the listener fires; a null prefs is reported through
        // Checks.throwUninitialized.
        if (prefs == null) {
            Checks.throwUninitialized("prefs");
            throw null;
        }
        // apply() commits the edit in memory and writes it to disk in the background, so the write
        // may not have finished when this returns.
        prefs.preferences.edit().putString(
                "buttonStyle",
                buttonStyle
        ).apply();
    }
}
