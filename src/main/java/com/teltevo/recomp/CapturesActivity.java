package com.teltevo.recomp;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui2.CaptureActionListener;
import app.ui2.CaptureItem;
import app.ui2.CapturesClickListener;
import app.ui2.CapturesTask;
import app.ui2.ItemClickHandler;
import app.ui2.ItemLongClickHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The captures manager: lists the capture folders under captures/, and shares, saves to
 * Downloads or deletes one, or clears them all. The list is scanned off the UI thread
 * (CapturesTask) and handed back to it.
 */
public final class CapturesActivity extends AppCompatActivity {
    public static final int INITIAL_VALUE = 0;
    public List<CaptureItem> captures = new ArrayList<>();
    public TextView infoText;
    public View clearAllButton;
    public ListView captureList;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captures);
        findViewById(R.id.btn_back).setOnClickListener(new CapturesClickListener(0, this));
        infoText = (TextView) findViewById(R.id.captures_summary);
        clearAllButton = findViewById(R.id.captures_clear_all);
        clearAllButton.setOnClickListener(new CapturesClickListener(1, this));
        clearAllButton.setEnabled(false);
        captureList = (ListView) findViewById(R.id.captures_list);
        captureList.setOnItemClickListener(new ItemClickHandler(this, 0));
        captureList.setOnItemLongClickListener(new ItemLongClickHandler(this, 0));
        // Zips left from earlier shares and exports are no longer needed.
        new Thread(new CapturesTask(this, 4)).start();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rescans, so captures made meanwhile show up.
        new CapturesTask(this, 2).run();
    }

    public final void showDeleteDialog(CaptureItem capture) {
        new AlertDialog.Builder(this)
                .setTitle(capture.file.getName())
                .setMessage(R.string.captures_delete_message)
                .setNegativeButton(2131558459, null)
                .setPositiveButton(2131558475, new CaptureActionListener(this, capture))
                .show();
    }
}
