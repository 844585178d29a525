/*
 * Forwards switch changes according to mode. Mode 0 writes the checked state to the autoLaunch
 * preference of a MainActivity. Any other mode boxes the state and passes it to a Kotlin callback,
 * such as a BooleanSetter.
 */
package app.ui2;

import android.widget.CompoundButton;

import app.prefs.HashStringUtils;

import com.teltevo.recomp.MainActivity;
import com.teltevo.recomp.SettingsActivity;

import kotlin.jvm.functions.Function1;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object target;

    public PrefToggleListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        Object target = this.target;
        switch (mode) {
            case 0:
                {
                    GameSettings prefs = ((MainActivity) target).prefs;
                    // Written on every change, including changes made in code that trigger this
                    // listener.
                    HashStringUtils.putBoolean(prefs.preferences, "autoLaunch", checked);
                    return;
                }
            default:
                {
                    int tab = SettingsActivity.DEFAULT_TAB;
                    // The target must be a Function1 that accepts a Boolean, or the cast or the
                    // call fails.
                    Boolean value = checked;
                    ((Function1) target).invoke(value);
                    return;
                }
        }
    }
}
