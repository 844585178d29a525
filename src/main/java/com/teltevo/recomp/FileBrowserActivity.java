/*
 * Opens at the directory saved under lastBrowsed if it still exists, and otherwise at the external
 * storage root, then builds a button row, a path label and a list in code. The listing is first
 * filled by onResume, which always follows onCreate. refresh then rebuilds entries, showFullPath
 * and the path label together before notifying the adapter. Buttons 0 to 2 go to
 * FileBrowserClickListener, and rows go to ItemClickHandler kind 2.
 */
package com.teltevo.recomp;

import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui2.FileBrowserClickListener;
import app.ui2.GameSettings;
import app.ui2.ItemClickHandler;
import app.ui2.ItemListAdapter;
import app.ui2.SortComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain file browser that returns the chosen file, or the current folder, as "path". It opens
 * in the folder last browsed (pref lastBrowsed); row 0 leads up to the parent folder.
 */
public final class FileBrowserActivity extends AppCompatActivity {
    public GameSettings prefs;
    public File currentDir;
    public List<File> entries = new ArrayList<>();
    /** Row 0 is the parent folder (shown with its full path). */
    public boolean showFullPath;
    public TextView pathText;
    public ItemListAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new GameSettings(this);
        // A saved path that is empty or no longer a directory, for example a folder on a removed
        // card, falls back to the external storage root.
        String last = prefs.preferences.getString("lastBrowsed", "");
        currentDir = last != null && last.length() > 0 && new File(last).isDirectory()
                ? new File(last) : Environment.getExternalStorageDirectory();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        LinearLayout buttons = new LinearLayout(this);
        addButton(buttons, R.string.back, 0);
        addButton(buttons, R.string.file_browser_use_folder, 1);
        addButton(buttons, R.string.file_browser_storage, 2);
        root.addView(buttons);
        pathText = new TextView(this);
        root.addView(pathText);
        ListView list = new ListView(this);
        adapter = new ItemListAdapter(this, 2);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ItemClickHandler(this, 2));
        // Height 0 with weight 1 gives the list all the space under the buttons and the path
        // label.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(root);
    }

    private void addButton(LinearLayout row, int text, int action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new FileBrowserClickListener(this, action));
        row.addView(button);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Storage access may have been granted meanwhile.
        refresh();
    }

    /** Lists currentDir: the parent first, then folders, then files, each by name. */
    public final void refresh() {
        List<File> list = new ArrayList<>();
        File parent = currentDir.getParentFile();
        // At the file system root getParentFile returns null, so there is no parent row and the
        // flag is false.
        showFullPath = parent != null;
        if (parent != null) {
            list.add(parent);
        }
        // listFiles returns null for an unreadable folder, for example before storage access is
        // granted, which leaves only the parent row.
        File[] files = currentDir.listFiles();
        if (files != null) {
            List<File> folders = new ArrayList<>();
            List<File> plain = new ArrayList<>();
            for (File file : files) {
                (file.isDirectory() ? folders : plain).add(file);
            }
            // Folders and plain files are sorted separately, each with its own comparator, and the
            // folders are listed first.
            folders.sort(new SortComparator(11));
            plain.sort(new SortComparator(12));
            list.addAll(folders);
            list.addAll(plain);
        }
        // The new list is swapped in whole rather than edited in place, and only then is the
        // adapter told.
        entries = list;
        pathText.setText(currentDir.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }
}
