/*
 * Serves as the long-press listener for two list screens, selected by mode. Mode 0 asks the
 * captures screen to confirm deleting the pressed capture. Any other mode shows a driver's name
 * and description, with a positive action handled by DialogActionListener. Both branches return
 * true, so the press counts as consumed.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltevo.recomp.CapturesActivity;
import com.teltevo.recomp.DriverActivity;

import java.util.List;

public final class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
    public final int mode;
    public final AppCompatActivity activity;

    public ItemLongClickHandler(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        AppCompatActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    CapturesActivity capturesActivity = (CapturesActivity) activity;
                    capturesActivity.showDeleteDialog((CaptureItem) ((List) capturesActivity.captures).get(position));
                    return true;
                }
            default:
                // Row 0 is the clear entry and has no details to show; driver rows are offset by
                // one, so position 1 maps to drivers index 0.
                if (position > 0) {
                    DriverActivity driverActivity = (DriverActivity) activity;
                    Driver driver = (Driver) driverActivity.drivers.get(position - 1);
                    AlertDialog.Builder builder = new AlertDialog.Builder(driverActivity);
                    String name = driver.name;
                    builder.setTitle(name);
                    builder.setMessage(driver.description);
                    builder.setNegativeButton(2131558459, null);
                    // DialogActionListener mode 0 receives the driver this dialog describes.
                    builder.setPositiveButton(2131558527, new DialogActionListener(driverActivity, 0, driver));
                    builder.show();
                } else {
                    int unset = DriverActivity.UNSET_INDEX;
                }
                return true;
        }
    }
}
