/*
 * Serves as the item-click listener for three list screens, with mode picking the behaviour. Mode
 * 0 opens an action menu for a capture, mode 1 selects or clears a driver, and any other mode
 * navigates a file browser. The activity is cast to the type each mode expects, so the mode given
 * at construction must match the activity passed in.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltevo.recomp.CapturesActivity;
import com.teltevo.recomp.DriverActivity;
import com.teltevo.recomp.FileBrowserActivity;

import java.io.File;
import java.util.List;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final int mode;
    public final AppCompatActivity activity;

    public ItemClickHandler(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AppCompatActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    String[] items = new String[3];
                    CapturesActivity capturesActivity = (CapturesActivity) activity;
                    // The position indexes straight into the activity's captures list, so the
                    // adapter must show that list in the same order.
                    CaptureItem capture = (CaptureItem) ((List) capturesActivity.captures).get(position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(capturesActivity);
                    String name = capture.file.getName();
                    builder.setTitle(name);
                    items[0] = capturesActivity.getString(2131558470);
                    items[1] = capturesActivity.getString(2131558482);
                    items[2] = capturesActivity.getString(2131558475);
                    // CaptureActionListener receives the activity and the capture; the picked
                    // entry reaches it through the dialog's item callback.
                    builder.setItems((CharSequence[]) items, new CaptureActionListener(capturesActivity, capture));
                    builder.setNegativeButton(2131558459, null);
                    builder.show();
                    return;
                }
            case 1:
                {
                    DriverActivity driverActivity = (DriverActivity) activity;
                    // Row 0 is the clear-driver entry, so driver rows are offset by one: position
                    // 3 maps to drivers index 2.
                    if (position == 0) {
                        int unset = DriverActivity.UNSET_INDEX;
                        driverActivity.clearDriver();
                    } else {
                        driverActivity.selectDriver((Driver) driverActivity.drivers.get(position - 1));
                    }
                    return;
                }
            default:
                {
                    FileBrowserActivity browser = (FileBrowserActivity) activity;
                    Object entries = browser.entries;
                    // Out-of-range positions yield null, and the click is ignored.
                    File file = (File) (position >= 0 && position < ((List) entries).size() ? ((List) entries).get(position) : null);
                    if (file != null) {
                        if (file.isDirectory()) {
                            browser.currentDir = file;
                            GameSettings prefs = browser.prefs;
                            String absolutePath = file.getAbsolutePath();
                            // The directory just entered is stored under lastBrowsed before the
                            // list is refreshed; apply() writes asynchronously.
                            prefs.preferences.edit().putString("lastBrowsed", absolutePath).apply();
                            browser.refresh();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("path", file.getAbsolutePath());
                            // Result code -1 is RESULT_OK, and the caller reads the absolute path
                            // from the path extra.
                            browser.setResult(-1, intent);
                            browser.finish();
                        }
                    }
                    return;
                }
        }
    }
}
