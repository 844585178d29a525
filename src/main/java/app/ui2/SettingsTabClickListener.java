/*
 * One listener instance is bound per tab, each capturing its own index. A click forwards that
 * fixed index to the activity's selectTab.
 */
package app.ui2;

import android.view.View;

import com.teltevo.recomp.SettingsActivity;

// Selects the settings tab with the captured index.
public final class SettingsTabClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int index;

    public SettingsTabClickListener(SettingsActivity settingsActivity, int i) {
        this.activity = settingsActivity;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        int defaultTab = SettingsActivity.DEFAULT_TAB;
        activity.selectTab(index);
    }
}
