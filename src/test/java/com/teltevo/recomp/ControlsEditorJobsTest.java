package com.teltevo.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import androidx.appcompat.app.AlertDialog;
import app.ui2.ControlElement;
import app.ui2.LayoutView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The controls editor screen (J46): edits saved to controls.json, which the game screen loads. */
@RunWith(RobolectricTestRunner.class)
public class ControlsEditorJobsTest {
    private ActivityController<GameActivity> game;

    @After
    public void stop() {
        if (game != null) {
            game.pause().stop().destroy();
            NativeBridge.INSTANCE.nativeRequestStop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ControlsEditorActivity openEditor() {
        ControlsEditorActivity editor = Robolectric.buildActivity(ControlsEditorActivity.class).setup().get();
        idle();
        return editor;
    }

    private static void drag(LayoutView overlay, String id, float dx, float dy) {
        ControlElement element = overlay.getLayout().findElement(id);
        float x = element.xFrac * overlay.getWidth();
        float y = element.yFrac * overlay.getHeight();
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static double savedX(File controls, String id) throws Exception {
        JSONArray elements = new JSONObject(new String(Files.readAllBytes(controls.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("elements");
        for (int i = 0; i < elements.length(); i++) {
            if (elements.getJSONObject(i).getString("id").equals(id)) {
                return elements.getJSONObject(i).getDouble("x");
            }
        }
        throw new AssertionError("no " + id + " in controls.json");
    }

    @Test
    public void movedAndResizedControlIsReadBackByGameScreen() throws Exception {
        Application app = TestHost.prepare();
        ControlsEditorActivity editor = openEditor();
        float startX = editor.overlay.getLayout().findElement("b").xFrac;
        drag(editor.overlay, "b", -60, 20);
        float movedX = editor.overlay.getLayout().findElement("b").xFrac;
        assertTrue(movedX < startX);
        assertEquals(View.VISIBLE, editor.panel.panel.getVisibility());
        SeekBar size = (SeekBar) editor.panel.panel.getChildAt(2);
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(size, "mOnSeekBarChangeListener");
        listener.onProgressChanged(size, 50, true);
        listener.onStopTrackingTouch(size);
        editor.panel.toolbar.getChildAt(1).performClick();
        assertTrue(editor.isFinishing());

        File gameDir = new File(app.getFilesDir(), "game");
        gameDir.mkdirs();
        Files.write(new File(gameDir, "default.xex").toPath(), new byte[] {1});
        app.getSharedPreferences("pes17", 0).edit().putString("gameDirectory", gameDir.getAbsolutePath()).commit();
        NativeBridge.INSTANCE.load();
        NativeBridge.INSTANCE.nativeRequestStop(); // the stand-in keeps its state for the JVM's life
        game = Robolectric.buildActivity(GameActivity.class);
        ReflectionHelpers.setField(game.get().getBaseContext(), "mContextType", 2);
        game.setup();
        ControlElement b = game.get().overlay.getLayout().findElement("b");
        assertEquals(movedX, b.xFrac, 0.0001f);
        assertEquals(118f, b.sizeDp, 0.0001f);
    }

    @Test
    public void resetAllIsSavedAndOutdatedLayoutIsDropped() throws Exception {
        Application app = TestHost.prepare();
        File controls = new File(app.getFilesDir(), "controls.json");
        Files.write(controls.toPath(), "{\"version\":5,\"elements\":[{\"id\":\"a\",\"x\":0.5}]}"
                .getBytes(StandardCharsets.UTF_8));
        ActivityController<ControlsEditorActivity> controller = Robolectric.buildActivity(ControlsEditorActivity.class)
                .setup();
        ControlsEditorActivity editor = controller.get();
        assertFalse(controls.exists());
        float defaultX = editor.overlay.getLayout().findElement("a").xFrac;
        drag(editor.overlay, "a", -60, 0);
        assertEquals(editor.overlay.getLayout().findElement("a").xFrac, savedX(controls, "a"), 0.0001);
        editor.panel.toolbar.getChildAt(0).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(defaultX, editor.overlay.getLayout().findElement("a").xFrac, 0f);
        editor.panel.toolbar.getChildAt(1).performClick();
        controller.pause().stop().destroy();
        assertEquals(defaultX, savedX(controls, "a"), 0.0001);
    }
}
