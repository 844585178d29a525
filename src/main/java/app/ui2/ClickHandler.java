package app.ui2;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.teltevo.recomp.SettingsActivity;

/**
 * Click handler: mode 0 puts the payload text into the target EditText and moves the
 * cursor to its end; any other mode applies the payload tier to the settings of the
 * target SettingsActivity and reopens it on the first tab.
 */
public final class ClickHandler implements View.OnClickListener {
  public final int mode;
  public final KeyEvent.Callback target;
  public final Object payload;

  public ClickHandler(KeyEvent.Callback target, Object payload, int mode) {
    this.mode = mode;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public final void onClick(View v) {
    Object obj = this.payload;
    KeyEvent.Callback recv = this.target;
    switch (mode) {
      case 0:
        // Mode 0 expects an EditText target and a String payload; any other mode expects a
        // SettingsActivity target and a PerformanceTier payload.
        EditText text = (EditText) recv;
        String value = (String) obj;
        text.setText(value);
        text.setSelection(value.length());
        break;
      default:
        SettingsActivity ssc = (SettingsActivity) recv;
        GameSupport.applyTierSettings(ssc.prefs, (PerformanceTier) obj);
        // Set before recreate so the rebuilt activity opens on the first tab.
        ssc.getIntent().putExtra("pes17.tab", 0);
        ssc.recreate();
        break;
    }
  }
}
