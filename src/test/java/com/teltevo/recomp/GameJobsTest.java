/*
 * Drives GameActivity under Robolectric against the runtime behind NativeBridge.INSTANCE. It
 * checks both what the screen handed that runtime, read back through nativeStatus, nativeStats and
 * nativeEngineReport, and what the screen writes to disk, shows or starts. Each test calls
 * prepareGame for a fresh host and game folder, may commit preferences to "pes17", and then calls
 * start, which keeps the controller in a field. The runtime's state and MacroRecorder's static
 * flags outlive a single test, so reset and stop clear them around every test, and stop also
 * destroys an activity the test left alive.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.confirm;
import static com.teltevo.recomp.TestHost.drag;
import static com.teltevo.recomp.TestHost.find;
import static com.teltevo.recomp.TestHost.idle;
import static com.teltevo.recomp.TestHost.message;
import static com.teltevo.recomp.TestHost.read;
import static com.teltevo.recomp.TestHost.savedX;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import app.ui2.ControlElement;
import app.ui2.MacroRecorder;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game screen through GameActivity and the runtime stand-in libpes17, asserting on what the
 * runtime was handed (its status, stats and engine report) and on what the screen writes and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /**
     * Null until start runs; stop uses it to tear down whatever a test left running.
     */
    private ActivityController<GameActivity> controller;
    private Application app;

    @Before
    public void reset() {
        MacroRecorder.recording = false;
        MacroRecorder.playing = false;
        // The stand-in's state lives as long as the JVM: a game another test left running would refuse the start.
        if (NativeBridge.INSTANCE.load()) {
            NativeBridge.INSTANCE.nativeRequestStop();
        }
    }

    @After
    public void stop() {
        // The isDestroyed check skips tests that destroyed the activity themselves, such as
        // lifecyclePausesTrimsAndExits, so the lifecycle is not driven twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        MacroRecorder.recording = false;
        MacroRecorder.playing = false;
        if (NativeBridge.INSTANCE.isLoaded()) {
            NativeBridge.INSTANCE.nativeRequestStop();
        }
    }

    /** A game folder the stand-in accepts (a non-empty default.xex), stored as the game directory. */
    private void prepareGame() throws Exception {
        app = TestHost.prepare();
        // The game folder lives under the files dir, which is why the start status names
        // filesDir/game.
        TestHost.gameRoot(app, app.getFilesDir());
    }

    private android.content.SharedPreferences.Editor prefs() {
        // The same preferences file the activity reads; tests commit before start so the values
        // are in place when it reads them.
        return app.getSharedPreferences("pes17", 0).edit();
    }

    private GameActivity start() {
        controller = TestHost.controller(GameActivity.class, null);
        controller.setup();
        // Lets work posted during create and resume run before the test asserts anything.
        idle();
        return controller.get();
    }

    private static String report() {
        return NativeBridge.INSTANCE.nativeEngineReport();
    }

    private static float[] stats() {
        // Eight slots are filled; the tests read index 5 (1 while paused, 0 when running), index 6
        // (thermal status) and index 7 (last forwarded trim level).
        float[] out = new float[8];
        NativeBridge.INSTANCE.nativeStats(out);
        return out;
    }

    private static AlertDialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Gives a readable failure instead of a cast on null when no dialog came up.
        assertNotNull("no dialog shown", latest);
        return (AlertDialog) latest;
    }

    /** Opens the pause menu with its button and picks the entry with that label. */
    private static void menu(GameActivity activity, int label) {
        activity.menuButton.performClick();
        idle();
        ListView list = dialog().getListView();
        String wanted = activity.getString(label);
        // Menu entries are matched by their text against the label's string, and the first match
        // is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (wanted.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + wanted);
    }

    private static KeyEvent pad(int action, int code) {
        long now = SystemClock.uptimeMillis();
        // Built with repeat 0, meta state 0, device id 7 and a gamepad source, so the activity
        // takes it as pad input.
        return new KeyEvent(now, now, action, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // obtain leaves no source set, so the touchscreen source is added here.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    private static float[] at(View overlay, ControlElement element) {
        // Element positions are fractions of the overlay size: xFrac 0.5 on a 1000 px overlay
        // gives x = 500.
        return new float[] {element.xFrac * overlay.getWidth(), element.yFrac * overlay.getHeight()};
    }

    @Test
    public void startHandsSettingsToRuntimeAndStartsService() throws Exception {
        prepareGame();
        prefs().putBoolean("audio", false).putInt("sceneScale", 80).putBoolean("fsr", true)
                .putString("driverDirectory", "/drivers/turnip").putString("driverLibrary", "vulkan.turnip.so").commit();
        // A cache file placed in the internal files dir before start.
        write(new File(app.getFilesDir(), "shader_cache.bin"), new byte[] {1, 2, 3});
        GameActivity activity = start();
        assertTrue(activity.started);
        // The status starts with "started from " and then the game folder path.
        assertTrue(NativeBridge.INSTANCE.nativeStatus().startsWith("started from " + new File(app.getFilesDir(), "game")));
        String report = report();
        // Preferences reach the runtime as report entries; sceneScale 80 is written as 0.8000,
        // that is 80 / 100 with four decimals.
        assertTrue(report, report.contains("PES17_NO_AUDIO=1") && report.contains("PES17_SCENE_SCALE=0.8000")
                && report.contains("PES17_UPSCALER=fsr") && report.contains("driver: /drivers/turnip vulkan.turnip.so"));
        File cache = new File(app.getExternalFilesDir(null), "shader_cache.bin");
        assertTrue(report.contains("PES17_SHADER_CACHE=" + cache));
        // The three-byte cache from the files dir ends up in external storage with the same
        // length.
        assertEquals(3, cache.length());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(GameService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void startReplacesAShaderCacheOfAnotherVersion() throws Exception {
        prepareGame();
        byte[] older = new byte[32];
        older[4] = 1; // version 1; the bundled cache is version 0
        File cache = write(new File(app.getExternalFilesDir(null), "shader_cache.bin"), older);
        start();
        // The 32-byte cache of another version was replaced by a 16-byte one.
        assertEquals(16, cache.length());
    }

    @Test
    public void startRefusesFolderWithoutGameData() throws Exception {
        prepareGame();
        // An empty default.xex is what the runtime refuses, unlike the non-empty file prepareGame
        // writes.
        write(new File(app.getFilesDir(), "game/default.xex"), "");
        GameActivity activity = start();
        assertFalse(activity.started);
        assertFalse(NativeBridge.INSTANCE.nativeStatus().startsWith("started"));
        assertEquals(activity.getString(2131558546), message(dialog()));
        // A refused start leaves the game service unstarted.
        assertEquals(null, shadowOf(activity).getNextStartedService());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void surfaceIsHandedOverAtScaledSizeInImmersiveWindow() throws Exception {
        prepareGame();
        prefs().putFloat("resolutionScale", 0.5f).commit();
        GameActivity activity = start();
        // The expected surface is the view size times the scale, with a floor of 320x240: a
        // 1000x600 view at 0.5 gives 500x300, while a width of 400 gives 200, which rises to 320.
        int width = Math.max(320, Math.round(activity.surfaceView.getWidth() * 0.5f));
        int height = Math.max(240, Math.round(activity.surfaceView.getHeight() * 0.5f));
        SurfaceHolder.Callback callback = shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()
                .iterator().next();
        SurfaceHolder holder = activity.surfaceView.getHolder();
        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width + 10, height + 10);
        // A size that doesn't match the scaled target is not handed to the runtime.
        assertFalse(report().contains((width + 10) + "x" + (height + 10)));
        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        assertTrue(report(), report().contains(width + "x" + height + " at 60.0 Hz"));
        callback.surfaceDestroyed(holder);
        // Destroying the surface is reported as having no surface.
        assertTrue(report().contains("surface: no"));
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // The window keeps the screen on, draws into short-edge cutouts and asks for 60 Hz.
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                attributes.layoutInDisplayCutoutMode);
        assertEquals(60f, attributes.preferredRefreshRate, 0.01f);
    }

    @Test
    public void lifecyclePausesTrimsAndExits() throws Exception {
        prepareGame();
        GameActivity activity = start();
        controller.pause();
        // Pausing the activity pauses the runtime and saves the touch layout to controls.json.
        assertEquals(1f, stats()[5], 0f);
        assertTrue(new File(activity.getFilesDir(), "controls.json").isFile());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        // A moderate trim leaves slot 7 at 0, while a critical trim is forwarded with its level,
        // 15.
        assertEquals(0f, stats()[7], 0f);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(15f, stats()[7], 0f);
        controller.resume();
        idle();
        // Resuming clears both the pause flag and the trim level.
        assertEquals(0f, stats()[5], 0f);
        assertEquals(0f, stats()[7], 0f);
        activity.thermalListener.onThermalStatusChanged(3);
        // The thermal listener passes the status straight through: 3 in, 3.0 in slot 6.
        assertEquals(3f, stats()[6], 0f);
        menu(activity, 2131558845);
        // Confirming this menu entry finishes the screen and stops the runtime at once.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("stopped", NativeBridge.INSTANCE.nativeStatus());
        // The game service is stopped only on destroy, so the lifecycle is driven to the end.
        controller.pause().stop().destroy();
        assertEquals(GameService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void gamepadButtonsSticksAndHatReachTheRuntime() throws Exception {
        prepareGame();
        GameActivity activity = start();
        assertTrue(activity.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        // Button A on the first pad sets bit 0x1000.
        assertTrue(report(), report().contains("pad 0: connected, buttons 0x1000"));
        // Pad input hides the touch overlay, and a screen touch brings it back further down.
        assertEquals(View.GONE, activity.overlay.getVisibility());
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.54f);
        // A full right trigger shows as 255, hat X of 1 adds bit 0x0008, and stick X 0.54 is
        // reported as 0.50.
        coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        // A joystick-source move from device id 7, the same id the key events use.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f,
                7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        // 0x1000 from A together with 0x0008 from the hat gives 0x1008.
        assertTrue(report(), report().contains("pad 0: connected, buttons 0x1008, triggers 0 255, axes 0.50"));
        activity.dispatchKeyEvent(pad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // Releasing A clears 0x1000; the hat's 0x0008 is still held.
        assertTrue(report().contains("pad 0: connected, buttons 0x0008"));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals(View.VISIBLE, activity.overlay.getVisibility());
    }

    @Test
    public void padAsPlayer2InDeveloperModeStartsAtSecondSlot() throws Exception {
        prepareGame();
        // Both preferences are set; with them, the first pad's input lands in slot 1.
        prefs().putBoolean("padAsPlayer2", true).putBoolean("developerTools", true).commit();
        GameActivity activity = start();
        activity.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        // Start sets bit 0x0010.
        assertTrue(report(), report().contains("pad 1: connected, buttons 0x0010"));
    }

    @Test
    public void touchOverlayPressesAndInGameLayoutEditIsSaved() throws Exception {
        prepareGame();
        GameActivity activity = start();
        View overlay = activity.overlay;
        ControlElement a = activity.overlay.getLayout().findElement("a");
        float startX = a.xFrac;
        float[] p = at(overlay, a);
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, p[0], p[1]));
        // Overlay presses are reported under touch slot 4 and use the same 0x1000 bit as pad
        // button A.
        assertTrue(report(), report().contains("touch 4:  buttons 0x1000"));
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, p[0], p[1]));
        assertTrue(report().contains("touch 4:  buttons 0x0000"));

        // This entry opens the layout editor, and the runtime is paused while it is open.
        menu(activity, 2131558532);
        assertEquals(1f, stats()[5], 0f);
        assertTrue(activity.menuPanel.shown);
        // Dragging left by 40 px and up by 30 px lowers the element's xFrac.
        drag(activity.overlay, "a", -40, -30);
        float movedX = activity.overlay.getLayout().findElement("a").xFrac;
        assertTrue(movedX < startX);
        // The toolbar's second child closes the editor, which hides the panel, resumes the runtime
        // and saves the new position.
        activity.menuPanel.toolbar.getChildAt(1).performClick();
        idle();
        assertFalse(activity.menuPanel.shown);
        assertEquals(0f, stats()[5], 0f);
        // The saved x matches the moved element to within 0.0001.
        assertEquals(movedX, savedX(new File(activity.getFilesDir(), "controls.json"), "a"), 0.0001);
    }

    @Test
    public void hudShowsStatusRendererNoticeAndDeveloperConsole() throws Exception {
        prepareGame();
        prefs().putBoolean("developerTools", true).commit();
        GameActivity activity = start();
        assertEquals(View.VISIBLE, activity.hudContainer.getVisibility());
        assertTrue(activity.statsText.getText().toString(), activity.statsText.getText().toString().contains("fps"));
        // A status message replaces the stats line.
        activity.onStatus("Loading stadium");
        idle();
        assertEquals("Loading stadium", activity.statsText.getText().toString());
        activity.statsText.performClick();
        assertEquals(View.VISIBLE, activity.hudExpandedCard.getVisibility());
        ((ViewGroup) activity.hudExpandedCard.getChildAt(0)).getChildAt(1).performClick();
        idle();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("  god  ");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(report(), report().contains("console: god\n"));
        // This status raises a renderer notice whose confirmation closes the screen.
        activity.onStatus("No Vulkan 1.3 device");
        idle();
        confirm("Renderer Notice", null);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseMenuTogglesTouchControlsGamepadAndHudLevel() throws Exception {
        prepareGame();
        GameActivity activity = start();
        menu(activity, 2131558584);
        // Each toggle is saved to preferences as well as applied.
        assertFalse(app.getSharedPreferences("pes17", 0).getBoolean("touchControls", true));
        assertEquals(View.GONE, activity.overlay.getVisibility());
        menu(activity, 2131558513);
        assertFalse(app.getSharedPreferences("pes17", 0).getBoolean("gamepad", true));
        // With the gamepad off, the runtime reports no pads enabled and key events are not
        // consumed.
        assertTrue(report().contains("pads enabled 0"));
        assertFalse(activity.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
        menu(activity, 2131558587);
        // The first HUD level is 0, which hides the HUD.
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, app.getSharedPreferences("pes17", 0).getInt("hudLevel", -1));
        assertEquals(View.GONE, activity.hudContainer.getVisibility());
    }

    @Test
    public void graphicsQuickSettingsRelaunchThroughLauncher() throws Exception {
        prepareGame();
        GameActivity activity = start();
        menu(activity, 2131558838);
        SwitchCompat msaa = find(dialog().getWindow().getDecorView(), SwitchCompat.class);
        assertEquals("MSAA", msaa.getText().toString());
        // MSAA starts checked; turning it off and confirming relaunches rather than applying in
        // place.
        assertTrue(msaa.isChecked());
        msaa.performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch goes through MainActivity with a relaunch flag and all four graphics
        // extras, and the current game stops first.
        assertTrue(relaunch.getBooleanExtra("pes17.relaunch", false));
        assertFalse(relaunch.getBooleanExtra("gfx_msaa", true));
        assertTrue(relaunch.hasExtra("gfx_scene") && relaunch.hasExtra("gfx_fps") && relaunch.hasExtra("gfx_preset"));
        assertTrue(activity.isFinishing());
        assertEquals("stopped", NativeBridge.INSTANCE.nativeStatus());
        // Creating MainActivity from that intent is what stores the new multisampling value.
        Robolectric.buildActivity(MainActivity.class, relaunch).create();
        assertFalse(app.getSharedPreferences("pes17", 0).getBoolean("multisampling", true));
    }

    @Test
    public void keyboardRequestAnswersTextOrCancel() throws Exception {
        prepareGame();
        GameActivity activity = start();
        // The runtime asks for text with a title, a hint, initial text and a maximum of 8
        // characters.
        activity.onKeyboard("Player name", "Up to 8 letters", "Bob", 8);
        idle();
        EditText field = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals("Bob", field.getText().toString());
        field.setText("ABCDEFGHIJ");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Ten letters are cut to the limit: "ABCDEFGHIJ" becomes "ABCDEFGH".
        assertTrue(report(), report().contains("keyboard: ok \"ABCDEFGH\""));
        activity.onKeyboard("", "", "", 0);
        idle();
        // Cancelling reports "-" with empty text.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(report().contains("keyboard: - \"\""));
    }

    @Test
    public void rumbleVibratesForFirstPlayerOnly() throws Exception {
        prepareGame();
        GameActivity activity = start();
        // Rumble for player index 1 does not vibrate.
        activity.onRumble(1, 40000, 0);
        idle();
        assertFalse(shadowOf(activity.vibrator).isVibrating());
        activity.onRumble(0, 40000, 20000);
        idle();
        assertTrue(shadowOf(activity.vibrator).isVibrating());
        // Rumble 40000/20000 for player 0 produces a 160 ms vibration.
        assertEquals(160L, shadowOf(activity.vibrator).getMilliseconds());
        prefs().putBoolean("vibration", false).commit();
        // Cancelling first means the check below sees only what the next rumble does, now that
        // vibration is off.
        activity.vibrator.cancel();
        activity.onRumble(0, 30000, 0);
        idle();
        assertFalse(shadowOf(activity.vibrator).isVibrating());
    }

    @Test
    public void macroRecordedFromPadIsSavedAndPlayedBack() throws Exception {
        prepareGame();
        prefs().putBoolean("developerTools", true).commit();
        GameActivity activity = start();
        // The macro button appears only with developer tools on; its first click starts recording.
        activity.macroButton.performClick();
        assertTrue(MacroRecorder.recording);
        activity.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        activity.dispatchKeyEvent(pad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        // The second click stops recording and offers a name, "macro1" by default.
        activity.macroButton.performClick();
        idle();
        assertEquals("macro1", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        File macro = new File(activity.getExternalFilesDir(null), "macros/macro1.macro");
        String text = read(macro);
        // The saved file records the pad press as a line holding " 0 16384 0 0 ".
        assertTrue(text, text.contains(" 0 16384 0 0 "));
        assertFalse(MacroRecorder.recording);

        menu(activity, 2131558625);
        // Playing the first listed macro ends with a "finished" toast and leaves the pad's buttons
        // released.
        dialog().getListView().performItemClick(null, 0, 0);
        String finished = activity.getString(2131558619, "finished");
        waitFor(() -> finished.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(report(), report().contains("pad 0: connected, buttons 0x0000"));
    }

    @Test
    public void macroRemoteControlNeedsMarkerFile() throws Exception {
        prepareGame();
        GameActivity activity = start();
        Intent record = new Intent("com.teltevo.recomp.MACRO").putExtra("cmd", "record");
        app.sendBroadcast(record);
        idle();
        // Broadcast commands are ignored until the ".remote_control" marker file exists in the
        // macros folder.
        assertFalse(MacroRecorder.recording);
        File macros = new File(activity.getExternalFilesDir(null), "macros");
        new File(macros, ".remote_control").createNewFile();
        app.sendBroadcast(record);
        idle();
        assertTrue(MacroRecorder.recording);
        activity.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        // "stop" with a name saves the recording under that name.
        app.sendBroadcast(new Intent("com.teltevo.recomp.MACRO").putExtra("cmd", "stop").putExtra("name", "remote"));
        idle();
        assertTrue(new File(macros, "remote.macro").isFile());
        app.sendBroadcast(new Intent("com.teltevo.recomp.MACRO").putExtra("cmd", "list"));
        idle();
        // "list" writes the saved macro names to the log under tag "PES17.Macro".
        assertTrue(ShadowLog.getLogsForTag("PES17.Macro").stream().anyMatch(l -> l.msg.equals("macros: [remote]")));
    }

    @Test
    public void performanceCaptureIsSavedAndShared() throws Exception {
        prepareGame();
        prefs().putBoolean("developerTools", true).commit();
        GameActivity activity = start();
        File ext = activity.getExternalFilesDir(null);
        // The first click starts a capture, with a pending folder and a toast.
        activity.captureButton.performClick();
        assertTrue(new File(ext, "captures/pending").isDirectory());
        assertEquals(activity.getString(2131558471), ShadowToast.getTextOfLatestToast());
        // The second click stops the capture and asks for a title and a description.
        activity.captureButton.performClick();
        idle();
        AlertDialog form = dialog();
        find(form.getWindow().getDecorView(), EditText.class).setText("lag spike");
        ((EditText) ((ViewGroup) find(form.getWindow().getDecorView(), EditText.class).getParent()).getChildAt(1))
                .setText("stutter after goal");
        click(form, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog() != form);
        // The saved folder's name ends in the title with its space turned to an underscore: "lag
        // spike" becomes "-lag_spike".
        File[] saved = new File(ext, "captures").listFiles((dir, name) -> name.endsWith("-lag_spike"));
        assertEquals(1, saved.length);
        assertTrue(new File(saved[0], "stats.csv").isFile());
        String engine = read(new File(saved[0], "engine.txt"));
        // The engine report taken at the stop is saved to engine.txt, and the description goes
        // into summary.txt.
        assertTrue(engine.contains("=== at the stop ===\nstand-in runtime"));
        String summary = read(new File(saved[0], "summary.txt"));
        assertTrue(summary, summary.contains("what went wrong: stutter after goal"));
        // FileProvider caches its roots per authority for the JVM's life; each test has other storage folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // Confirming the summary dialog shares the capture as a zip; the chooser starts later, so
        // it is polled for.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        // The shared zip is served by the app's own ".captures" provider authority.
        assertEquals(activity.getPackageName() + ".captures",
                ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }
}
