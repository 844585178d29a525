package com.teltevo.recomp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.ui2.ActionHandler;
import app.ui2.ControlsEditorAction;
import app.ui2.GameSettings;
import app.ui2.GameSupport;
import app.ui2.LayoutEditor;
import app.ui2.LayoutView;

/**
 * Edits the on-screen controls outside the game: drag a control to move it, select it to change
 * its size and opacity. Each change is saved to controls.json, which the game screen loads.
 */
public final class ControlsEditorActivity extends AppCompatActivity {
    public static final int DEFAULT_STATE = 0;

    public LayoutView overlay;
    public LayoutEditor panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        overlay = new LayoutView(this);
        overlay.setLayout(GameSupport.loadControls(this));
        overlay.setPlayStation(new GameSettings(this).isPlayStation());
        overlay.setEditing(true);
        overlay.setOnLayoutEdited(new ControlsEditorAction(this, 0));
        overlay.setOnSelectionChanged(new ActionHandler(this, 0));
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel = new LayoutEditor(this, root, overlay, new ControlsEditorAction(this, 1)::invoke);
        setContentView(root);
        panel.show();
    }

    /** Changes that commit nothing themselves (reset all, opacity, toggle) are saved on leaving, as the game screen does. */
    @Override
    protected void onPause() {
        super.onPause();
        overlay.getLayout().save(this);
    }
}
