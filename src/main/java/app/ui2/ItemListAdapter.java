/*
 * Serves rows for three list screens through one BaseAdapter, with the screen chosen by kind: 0
 * lists captures, 1 lists drivers after an extra leading "system" row, and any other kind lists
 * files. Every method reads the owner activity's list at call time. The activity must notify the
 * adapter after changing that list. Each row is a vertical LinearLayout holding two TextViews with
 * ids text1 and text2. The row is built only when the recycled view is not a LinearLayout, and is
 * then rebound for the new position.
 */
package app.ui2;

import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.Checks;
import kotlin.math.MathKt;

import com.teltevo.recomp.CapturesActivity;
import com.teltevo.recomp.DriverActivity;
import com.teltevo.recomp.FileBrowserActivity;
import com.teltevo.recomp.NativeBridge;

import java.io.File;
import java.util.List;

public final class ItemListAdapter extends BaseAdapter {
    /**
     * Must be the activity type matching kind, since every method casts it.
     */
    public final AppCompatActivity owner;
    public final int kind;

    public ItemListAdapter(AppCompatActivity baseActivity, int i) {
        this.kind = i;
        this.owner = baseActivity;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        int size;
        switch (this.kind) {
            case 0:
                size = ((List) ((CapturesActivity) this.owner).captures).size();
                break;
            case 1:
                // One extra row for the system driver at position 0; three drivers give four rows.
                size = ((DriverActivity) this.owner).drivers.size() + 1;
                break;
            default:
                size = ((List) ((FileBrowserActivity) this.owner).entries).size();
                break;
        }
        return size;
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        switch (this.kind) {
            case 0:
                return ((List) ((CapturesActivity) this.owner).captures).get(i);
            case 1:
                // Position 0 is the literal "system" entry; later positions shift down one, so
                // position 1 is drivers[0].
                if (i == 0) {
                    return "system";
                }
                return ((DriverActivity) this.owner).drivers.get(i - 1);
            default:
                return ((List) ((FileBrowserActivity) this.owner).entries).get(i);
        }
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        switch (this.kind) {
            case 0:
                return i;
            case 1:
                return i;
            default:
                return i;
        }
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        switch (this.kind) {
            case 0:
                Checks.checkNotNullParameter(viewGroup, "parent");
                // A recycled view is reused only if it is a LinearLayout; anything else, or null,
                // leads to a fresh row.
                LinearLayout linearLayout = view instanceof LinearLayout ? (LinearLayout) view : null;
                CapturesActivity capturesActivity = (CapturesActivity) this.owner;
                if (linearLayout == null) {
                    linearLayout = new LinearLayout(capturesActivity);
                    linearLayout.setOrientation(1);
                    // 12dp converted to pixels and rounded; at density 2.0 this is 24px on every
                    // side.
                    int padding = MathKt.roundToInt(12 * linearLayout.getResources().getDisplayMetrics().density);
                    linearLayout.setPadding(padding, padding, padding, padding);
                    TextView textView = new TextView(capturesActivity);
                    // The built-in ids let the binding code below find both TextViews in a reused
                    // row.
                    textView.setId(android.R.id.text1);
                    textView.setTextSize(15.0f);
                    linearLayout.addView(textView);
                    TextView textView2 = new TextView(capturesActivity);
                    textView2.setId(android.R.id.text2);
                    textView2.setTextSize(11.0f);
                    linearLayout.addView(textView2);
                }
                CaptureItem captureInfo = (CaptureItem) ((List) capturesActivity.captures).get(i);
                ((TextView) linearLayout.findViewById(android.R.id.text1)).setText(captureInfo.file.getName());
                ((TextView) linearLayout.findViewById(android.R.id.text2)).setText(capturesActivity.getString(2131558480, new Object[]{GameSupport.formatByteSize(captureInfo.size), captureInfo.date}));
                return linearLayout;
            case 1:
                Checks.checkNotNullParameter(viewGroup, "parent");
                LinearLayout linearLayout2 = view instanceof LinearLayout ? (LinearLayout) view : null;
                DriverActivity driverActivity = (DriverActivity) this.owner;
                if (linearLayout2 == null) {
                    linearLayout2 = new LinearLayout(driverActivity);
                    linearLayout2.setOrientation(1);
                    int padding2 = MathKt.roundToInt(12 * linearLayout2.getResources().getDisplayMetrics().density);
                    linearLayout2.setPadding(padding2, padding2, padding2, padding2);
                    TextView textView3 = new TextView(driverActivity);
                    textView3.setId(android.R.id.text1);
                    textView3.setTextSize(15.0f);
                    linearLayout2.addView(textView3);
                    TextView textView4 = new TextView(driverActivity);
                    textView4.setId(android.R.id.text2);
                    textView4.setTextSize(11.0f);
                    linearLayout2.addView(textView4);
                }
                TextView textView5 = (TextView) linearLayout2.findViewById(android.R.id.text1);
                TextView textView6 = (TextView) linearLayout2.findViewById(android.R.id.text2);
                GameSettings gameSettings = driverActivity.prefs;
                if (gameSettings == null) {
                    Checks.throwUninitialized("prefs");
                    throw null;
                }
                // The stored driver directory decides which row is highlighted; empty means the
                // system driver.
                CharSequence driverDirectory = gameSettings.getDriverDirectory();
                if (i == 0) {
                    textView5.setText(driverActivity.getString(2131558531));
                    NativeBridge nativeBridge = NativeBridge.INSTANCE;
                    String strNativeDriverDescription = "";
                    // The native description is asked for only when the library is loaded; any
                    // throwable leaves it empty.
                    if (nativeBridge.isLoaded()) {
                        try {
                            strNativeDriverDescription = nativeBridge.nativeDriverDescription();
                        } catch (Throwable unused) {
                        }
                    }
                    textView6.setText(strNativeDriverDescription);
                    // The system row is fully opaque only when the stored directory is empty,
                    // otherwise dimmed to 0.6.
                    linearLayout2.setAlpha(driverDirectory.length() == 0 ? 1.0f : 0.6f);
                } else {
                    Driver driver = (Driver) driverActivity.drivers.get(i - 1);
                    textView5.setText(driver.name);
                    StringBuilder sb = new StringBuilder();
                    // Joins the non-empty version, vendor and author with " · " and puts the
                    // description on a new line; version "1.2", empty vendor and author "X" give
                    // "1.2 · X".
                    if (driver.version.length() > 0) {
                        sb.append(driver.version);
                    }
                    if (driver.vendor.length() > 0) {
                        if (sb.length() > 0) {
                            sb.append(" · ");
                        }
                        sb.append(driver.vendor);
                    }
                    if (driver.author.length() > 0) {
                        if (sb.length() > 0) {
                            sb.append(" · ");
                        }
                        sb.append(driver.author);
                    }
                    if (driver.description.length() > 0) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(driver.description);
                    }
                    String string = sb.toString();
                    Checks.checkNotNullExpressionValue(string, "toString(...)");
                    textView6.setText(string);
                    // A driver row is highlighted only when the stored string equals its
                    // directory's absolute path exactly.
                    linearLayout2.setAlpha(driverDirectory.equals(driver.directory.getAbsolutePath()) ? 1.0f : 0.6f);
                }
                return linearLayout2;
            default:
                Checks.checkNotNullParameter(viewGroup, "parent");
                LinearLayout linearLayout3 = view instanceof LinearLayout ? (LinearLayout) view : null;
                FileBrowserActivity fileBrowserActivity = (FileBrowserActivity) this.owner;
                if (linearLayout3 == null) {
                    linearLayout3 = new LinearLayout(fileBrowserActivity);
                    linearLayout3.setOrientation(1);
                    // File rows use 10dp padding, tighter than the 12dp of the other two kinds.
                    int padding3 = MathKt.roundToInt(10 * linearLayout3.getResources().getDisplayMetrics().density);
                    linearLayout3.setPadding(padding3, padding3, padding3, padding3);
                    TextView textView7 = new TextView(fileBrowserActivity);
                    textView7.setId(android.R.id.text1);
                    textView7.setTextSize(15.0f);
                    linearLayout3.addView(textView7);
                    TextView textView8 = new TextView(fileBrowserActivity);
                    textView8.setId(android.R.id.text2);
                    textView8.setTextSize(11.0f);
                    linearLayout3.addView(textView8);
                }
                File file = (File) ((List) fileBrowserActivity.entries).get(i);
                TextView textView9 = (TextView) linearLayout3.findViewById(android.R.id.text1);
                TextView textView10 = (TextView) linearLayout3.findViewById(android.R.id.text2);
                // With showFullPath set, row 0 shows a fixed title over the first entry's absolute
                // path; otherwise rows show the name and the formatted size, with the size blank
                // for directories.
                if (i == 0 && fileBrowserActivity.showFullPath) {
                    textView9.setText(2131558945);
                    textView10.setText(file.getAbsolutePath());
                } else {
                    textView9.setText(file.getName());
                    textView10.setText(file.isDirectory() ? "" : Formatter.formatFileSize(fileBrowserActivity, file.length()));
                }
                return linearLayout3;
        }
    }
}
