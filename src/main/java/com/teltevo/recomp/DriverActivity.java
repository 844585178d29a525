/*
 * Builds the driver picker in code. onCreate creates the prefs wrapper and the DriverImporter,
 * lays out a title, three buttons and a list, and ends with refreshView, which fills drivers from
 * the importer and notifies the adapter. Buttons 0 to 2 go to DriverClickListener, and rows go to
 * the click and long-press handlers of kind 1. Choosing or clearing a driver writes both driver
 * prefs, passes the pair to the runtime if its library is already loaded, and then rereads the
 * list.
 */
package com.teltevo.recomp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.ActivityResultHandler;
import app.ui2.Driver;
import app.ui2.DriverClickListener;
import app.ui2.DriverImporter;
import app.ui2.GameSettings;
import app.ui2.ItemClickHandler;
import app.ui2.ItemListAdapter;
import app.ui2.ItemLongClickHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The GPU driver screen: row 0 is the system driver, the other rows the drivers installed under
 * files/drivers. A click selects (stored in the prefs and handed to the runtime), a long press
 * offers to delete; the buttons import a driver zip or download one.
 */
public final class DriverActivity extends AppCompatActivity {
    public static final int UNSET_INDEX = 0;
    public static final int DEFAULT_FLAGS = 0;

    public GameSettings prefs;
    public DriverImporter driverStore;
    public List<Driver> drivers = new ArrayList<>();
    public ItemListAdapter adapter;
    /**
     * Registered while the activity is being constructed, because AndroidX requires registration
     * before the activity starts; results go to ActivityResultHandler kind 1.
     */
    public final ActivityResultLauncher<Intent> pickDriverLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new GameSettings(this);
        driverStore = new DriverImporter(this, 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, density 2.75 gives Math.round(44.0) = 44.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.menu_driver);
        title.setTextSize(20.0f);
        root.addView(title);
        LinearLayout buttons = new LinearLayout(this);
        addButton(buttons, R.string.back, 0);
        addButton(buttons, R.string.driver_import, 1);
        addButton(buttons, R.string.driver_download, 2);
        root.addView(buttons);
        ListView list = new ListView(this);
        adapter = new ItemListAdapter(this, 1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ItemClickHandler(this, 1));
        list.setOnItemLongClickListener(new ItemLongClickHandler(this, 1));
        // Height 0 with weight 1 lets the list take all the space left below the title and the
        // buttons.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(root);
        refreshView();
    }

    private void addButton(LinearLayout row, int text, int action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new DriverClickListener(this, action));
        row.addView(button);
    }

    /** Back to the system Vulkan driver. */
    public final void clearDriver() {
        // Empty directory and library strings stand for the system driver, both in the prefs and
        // in the native call.
        prefs.setDriverDirectory("");
        prefs.setDriverLibrary("");
        applyDriver("", "");
        refreshView();
    }

    public final void selectDriver(Driver driver) {
        String directory = driver.directory.getAbsolutePath();
        // The prefs are written before the native call, so the choice is kept even if that call
        // fails.
        prefs.setDriverDirectory(directory);
        prefs.setDriverLibrary(driver.library);
        applyDriver(directory, driver.library);
        refreshView();
    }

    /** Hands the choice to the runtime when it is loaded; the launcher applies it again on resume. */
    private void applyDriver(String directory, String library) {
        NativeBridge nativeBridge = NativeBridge.INSTANCE;
        // If the library is not loaded yet, nothing is sent now; any Throwable from the call, such
        // as a link error, is dropped.
        if (nativeBridge.isLoaded()) {
            try {
                nativeBridge.nativeSelectDriver(directory, library);
            } catch (Throwable ignored) {
            }
        }
    }

    public final void refreshView() {
        // Replaces the list with a fresh result from the importer, then notifies the adapter so
        // the rows are rebuilt.
        drivers = driverStore.listDrivers();
        adapter.notifyDataSetChanged();
    }
}
