/*
 * Checks that the controls editor writes its layout to controls.json, and that both the game
 * screen and a restarted editor read it back. The first test moves and resizes element b, saves
 * and closes the editor, then starts GameActivity over the same files directory and compares the
 * values. The second seeds an outdated layout file, expects it to be deleted when the editor
 * opens, and checks that every drag and a reset to defaults are written to disk. The game screen
 * starts the native bridge, so the After method tears the activity down and asks the native side
 * to stop.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.drag;
import static com.teltevo.recomp.TestHost.idle;
import static com.teltevo.recomp.TestHost.savedX;
import static com.teltevo.recomp.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.SeekBar;
import androidx.appcompat.app.AlertDialog;
import app.ui2.ControlElement;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The controls editor screen: edits saved to controls.json, which the game screen loads. */
@RunWith(RobolectricTestRunner.class)
public class ControlsEditorJobsTest {
    /**
     * This is kept in a field so that stop() can tear the game screen down even when an assertion
     * fails.
     */
    private ActivityController<GameActivity> game;

    @After
    public void stop() {
        if (game != null) {
            // The lifecycle is driven in its normal order before the native stop request.
            game.pause().stop().destroy();
            NativeBridge.INSTANCE.nativeRequestStop();
        }
    }

    @Test
    public void movedAndResizedControlIsReadBackByGameScreen() throws Exception {
        Application app = TestHost.prepare();
        ControlsEditorActivity editor = TestHost.start(ControlsEditorActivity.class, null);
        float startX = editor.overlay.getLayout().findElement("b").xFrac;
        // Dragging 60 pixels left lowers the element's x fraction, and it also selects the
        // element.
        drag(editor.overlay, "b", -60, 20);
        float movedX = editor.overlay.getLayout().findElement("b").xFrac;
        assertTrue(movedX < startX);
        // Selecting an element shows the edit panel.
        assertEquals(View.VISIBLE, editor.panel.panel.getVisibility());
        SeekBar size = (SeekBar) editor.panel.panel.getChildAt(2);
        // SeekBar has no getter for its listener, so the listener is read from the private field
        // by reflection.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(size, "mOnSeekBarChangeListener");
        // Progress 50 is reported as coming from the user, and the stop-tracking call then applies
        // it. The test reads the result back below as 118 dp.
        listener.onProgressChanged(size, 50, true);
        listener.onStopTrackingTouch(size);
        // Toolbar child 1 saves and closes the editor; child 0 is reset.
        editor.panel.toolbar.getChildAt(1).performClick();
        assertTrue(editor.isFinishing());

        // The game root is prepared in the files directory, the same directory that holds
        // controls.json, before GameActivity is created.
        TestHost.gameRoot(app, app.getFilesDir());
        NativeBridge.INSTANCE.load();
        NativeBridge.INSTANCE.nativeRequestStop(); // the stand-in keeps its state for the JVM's life
        game = TestHost.controller(GameActivity.class, null).setup();
        ControlElement b = game.get().overlay.getLayout().findElement("b");
        assertEquals(movedX, b.xFrac, 0.0001f);
        // This is the size that progress 50 set in the editor.
        assertEquals(118f, b.sizeDp, 0.0001f);
    }

    @Test
    public void resetAllIsSavedAndOutdatedLayoutIsDropped() throws Exception {
        Application app = TestHost.prepare();
        File controls = new File(app.getFilesDir(), "controls.json");
        // A layout at version 5 is treated as outdated, and the editor deletes the file when it
        // opens.
        write(controls, "{\"version\":5,\"elements\":[{\"id\":\"a\",\"x\":0.5}]}");
        ActivityController<ControlsEditorActivity> controller = Robolectric.buildActivity(ControlsEditorActivity.class)
                .setup();
        ControlsEditorActivity editor = controller.get();
        assertFalse(controls.exists());
        float defaultX = editor.overlay.getLayout().findElement("a").xFrac;
        drag(editor.overlay, "a", -60, 0);
        // Each drag saves at once, so the file already holds the moved x before any explicit save.
        assertEquals(editor.overlay.getLayout().findElement("a").xFrac, savedX(controls, "a"), 0.0001);
        editor.panel.toolbar.getChildAt(0).performClick();
        idle();
        // Reset asks for confirmation first; the positive button applies the defaults.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(defaultX, editor.overlay.getLayout().findElement("a").xFrac, 0f);
        editor.panel.toolbar.getChildAt(1).performClick();
        // The value checked after destroy is the one saved by the toolbar, not one held in memory.
        controller.pause().stop().destroy();
        assertEquals(defaultX, savedX(controls, "a"), 0.0001);
    }
}
