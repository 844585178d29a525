/*
 * Runs a game on a native runtime reached through NativeBridge, inside a full-screen activity that
 * it builds entirely in code. onCreate loads the library, stacks the game surface, touch overlay,
 * HUD and top-end buttons, sends the preferences to the runtime as named string options, then
 * calls nativeStart. Only a successful start sets `started`, and the input, pause, resume and
 * destroy paths check that flag before they touch the runtime or the overlay. Gamepad keys and
 * joystick axes are folded into per-slot bit masks and axis arrays in GamepadManager and pushed
 * after each change. The runtime calls back through NativeListener, and those callbacks are handed
 * to the main thread.
 */
package com.teltevo.recomp;

import androidx.core.view.WindowCompat;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.core.view.WindowInsetsCompat;

import kotlin.Lazy;
import kotlin.Pair;

import files.FileIO;

import kotlin.jvm.functions.Function0;

import app.hud.HudRefresher;

import androidx.core.view.WindowInsetsControllerCompat;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ByteStreamsKt;

import android.app.GameState;

import app.prefs.HashStringUtils;

import text.StringUtils;

import app.ui2.ActionReceiver;
import app.ui2.BackCallbackEntry;
import app.ui2.ActionDialogListener;
import app.ui2.CaptureSession;
import app.ui2.CapturesClickListener;
import app.ui2.CrashLog;
import app.ui2.DeferredTask;
import app.ui2.DialogClickListener;
import app.ui2.EventLog;
import app.ui2.GameActivityTask;
import app.ui2.GameDialogClickListener;
import app.ui2.GameDismissListener;
import app.ui2.GameSettings;
import app.ui2.GameSupport;
import app.ui2.GameSurfaceCallback;
import app.ui2.GameTask;
import app.ui2.GamepadManager;
import app.ui2.LayoutEditor;
import app.ui2.LayoutView;
import app.ui2.MacroRecorder;
import app.ui2.MenuAction;
import ui.ShaderCacheHeader;
import app.ui2.Transform;
import app.ui2.StatusUpdateTask;
import app.ui2.ThermalStatusListener;
import app.ui2.VibrateTask;
import app.ui2.ViewClickListener;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import android.app.GameManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Hosts the PES runtime on the game SurfaceView, together with the touch overlay, the
 * performance HUD, the capture/macro buttons and gamepad input forwarding.
 */
public final class GameActivity extends AppCompatActivity implements NativeListener {

    public static final int UNSET = 0;
    public static final int NO_FLAGS = 0;

    // Bridge and preference collaborators.
    public GameSettings prefs;

    // Gamepad state forwarded to the runtime.
    public final GamepadManager gamepadState = new GamepadManager();

    // Gameplay views and root layout.
    public FrameLayout root;
    /**
     * Hidden when the HUD mode preference is 0, both at creation and on every resume.
     */
    public FrameLayout hudContainer;
    public TextView statsText;
    public SurfaceView surfaceView;
    public LayoutView overlay;
    public ImageButton menuButton;
    public Button captureButton;
    public Button macroButton;
    /**
     * finishEditing reads this; when it is shown, its panel, toolbar and palette views are removed
     * from its parent.
     */
    public LayoutEditor menuPanel;

    // HUD, vibration, status, and performance state.
    public LinearLayout hudExpandedCard;
    public TextView hudExpandedText;
    /**
     * True while the tall performance card replaces the compact stats line; updateButtonVisibility
     * collapses it again whenever developer mode is off.
     */
    public boolean hudExpanded;
    public Vibrator vibrator;
    /**
     * The last strength passed on by onRumble, so a repeated strength does not restart the
     * vibration.
     */
    public int lastRumbleStrength;
    /**
     * Set to true only after nativeStart succeeds, so any failed load, missing game or failed
     * start leaves every started-gated callback doing nothing.
     */
    public boolean started;
    public String statusText = "";
    public float cachedRefreshRate = -1f;
    public final float[] statsSamples = new float[9];
    public long lastStatsUpdateMs;
    public long lastFrameCount;
    public long lastCpuTotal;
    public long lastCpuIdle;
    /**
     * Declared volatile, so a value written on one thread is seen by reads on another without
     * locking.
     */
    public volatile float cpuUsagePercent = -1f;
    public long lastProcessCpuTicks;
    public long lastProcessSampleTime;

    // Lifecycle and activity-lifetime state.
    public volatile boolean hwMonitorActive = true;
    /**
     * The daemon thread started at the end of onCreate; onDestroy clears hwMonitorActive,
     * interrupts this thread and drops the reference.
     */
    public Thread hwMonitorThread;
    /**
     * Set when a gamepad key press hides the touch overlay; a touchscreen press-down or
     * setTouchControls clears it again.
     */
    public boolean overlayHiddenByKey;
    /**
     * Kept so onDestroy can unregister the listener; it is set back to null if the first thermal
     * read or the registration throws.
     */
    public ThermalStatusListener thermalListener;
    /**
     * Bound to the main looper, so every post from here or from native callbacks runs on the UI
     * thread; onDestroy removes everything still queued.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted in onCreate and onResume, and removed in onPause, so the HUD only refreshes while the
     * activity is in the foreground.
     */
    public final HudRefresher hudRefresher = new HudRefresher(2, this);
    /**
     * Registered in onCreate for the "com.teltevo.recomp.MACRO" action and unregistered in
     * onDestroy.
     */
    public final ActionReceiver pauseReceiver = new ActionReceiver(0, this);
    /**
     * Built on the first getHudController call, not at construction.
     */
    public final Lazy captureSessionLazy;

    /**
     * Kotlin's lazy uses synchronized initialization by default, so the initializer runs once even
     * if two threads ask for the session at the same time.
     */
    public GameActivity() {
        GameTask initializer = new GameTask(this, 0);
        captureSessionLazy = LazyKt.lazy(initializer);
    }

    /** Reads the 16-byte little-endian header of a shader cache; null if it is short or unreadable. */
    public static ShaderCacheHeader readCacheHeader(InputStream stream) {
        try {
            ShaderCacheHeader header;
            try {
                byte[] bytes = new byte[16];
                int total = 0;
                // InputStream.read may return fewer bytes than asked for, so the loop keeps
                // reading until it has 16 bytes; a result of 0 or -1 ends the loop early.
                while (total < 16) {
                    int read = stream.read(bytes, total, 16 - total);
                    if (read <= 0) {
                        break;
                    }
                    total += read;
                }
                // A stream that ends before 16 bytes, for example a 10-byte file, gives null
                // rather than a partly filled header.
                if (total < 16) {
                    header = null;
                } else {
                    // The 16 bytes are read as four 32-bit little-endian ints at offsets 0, 4, 8
                    // and 12, so the bytes 01 00 00 00 give 1 and 00 01 00 00 give 256.
                    IntBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                    header = new ShaderCacheHeader(buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3));
                }
            } catch (Throwable e) {
                // closeFinally closes the stream, attaches any close failure to e as a suppressed
                // exception, and the original error is then rethrown.
                CloseableKt.closeFinally(stream, e);
                throw e;
            }
            // This point is reached only on success, so the stream is closed on both paths exactly
            // once.
            CloseableKt.closeFinally(stream, null);
            return header;
        } catch (Exception e) {
            // Any Exception, whether from reading or from closing, turns into null, which callers
            // treat as "no usable header".
            return null;
        }
    }

    /**
     * Uses Activity.getDisplay on API 30 and above and the default display below that. A missing
     * display, or any rate under 20 Hz, falls back to 60: a 120 Hz panel gives 120, while a
     * reported 0 gives 60.
     */
    public static final float getRefreshRate(GameActivity activity) {
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? activity.getDisplay() : activity.getWindowManager().getDefaultDisplay();
        float rate = display != null ? display.getRefreshRate() : 60f;
        return !(rate < 20f) ? rate : 60f;
    }

    /**
     * Mirrors MacroRecorder.recording. While recording, the button is opaque with red stop text;
     * otherwise it shows the dimmed white idle label.
     */
    public final void updateMacroButton() {
        if (MacroRecorder.recording) {
            macroButton.setText("\u25a0 STOP REC");
            macroButton.setAlpha(1.0f);
            macroButton.setTextColor(Color.rgb(255, 90, 90));
        } else {
            macroButton.setText("REC MACRO");
            macroButton.setAlpha(0.55f);
            macroButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Puts the capture button back to its idle look, then re-checks whether it should be visible
     * at all.
     */
    public final void updateCaptureButton() {
        captureButton.setText("CAPTURE");
        captureButton.setAlpha(0.55f);
        captureButton.setTextColor(Color.WHITE);
        updateButtonVisibility();
    }

    /** Tells Android's GameManager whether gameplay is running (API 33+, best effort). */
    public final void setPerformanceHint(boolean active) {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        Object service = getSystemService(Context.GAME_SERVICE);
        GameManager manager = service instanceof GameManager ? (GameManager) service : null;
        if (manager == null) {
            return;
        }
        // 3 and 1 are GameState's gameplay-uninterruptible and none modes; the first constructor
        // argument says the game is not loading.
        int mode = active ? 3 : 1;
        try {
            manager.setGameState(new GameState(false, mode));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the choice to the "touchControls" preference and clears the key-hidden flag, so a
     * later touch does not override it. Held overlay controls are released before the overlay is
     * hidden or shown.
     */
    public final void setTouchControls(boolean enabled) {
        overlayHiddenByKey = false;
        HashStringUtils.putBoolean2(prefs.preferences, "touchControls", enabled);
        overlay.releaseAll();
        overlay.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the menu as label/action pairs. The first two entries are always present. The macro
     * entry appears only in developer mode or while a macro is recording or playing, and the touch
     * and pad entries change their label to match the current state.
     */
    public final void showMenu() {
        Pair[] firstItems = new Pair[2];
        firstItems[0] = new Pair(getString(2131558865), new Transform(2));
        firstItems[1] = new Pair(getString(2131558532), new MenuAction(this, 1));
        ArrayList items = CollectionsKt.arrayListOf(firstItems);
        if (prefs.isDeveloperMode() || MacroRecorder.recording || MacroRecorder.playing) {
            items.add(new Pair(getString(MacroRecorder.playing ? 2131558630 : 2131558625), new MenuAction(this, 2)));
        }
        items.add(new Pair(getString(prefs.isTouchControls() ? 2131558584 : 2131558905), new MenuAction(this, 3)));
        items.add(new Pair(getString(prefs.isPadEnabled() ? 2131558513 : 2131558540), new MenuAction(this, 4)));
        items.add(new Pair(getString(2131558838), new MenuAction(this, 5)));
        items.add(new Pair(getString(2131558587), new MenuAction(this, 6)));
        items.add(new Pair(getString(2131558845), new MenuAction(this, 7)));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131558812);
        // Labels are copied in list order, so the index the dialog reports matches the pair at the
        // same position in items, which is handed to DialogClickListener.
        ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        for (Object item : items) {
            labels.add((String) ((Pair) item).getFirst());
        }
        builder.setItems(labels.toArray(new String[0]), new DialogClickListener(3, items));
        // The dismiss listener runs however the menu closes, whether an item was chosen or not.
        builder.setOnDismissListener(new GameDismissListener(0, this));
        builder.show();
    }

    /**
     * Every size is given in dp, so the button keeps the same physical size across screen
     * densities; the Function0 is wrapped so that clicking invokes it.
     */
    public final Button makeHudButton(String label, Function0 onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(11f);
        button.setAlpha(0.55f);
        button.setPadding(dp(12), dp(4), dp(12), dp(4));
        button.setMinHeight(dp(34));
        button.setMinWidth(dp(64));
        button.setOnClickListener(new CapturesClickListener(2, onClick));
        return button;
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Starts a capture, or asks for a title and notes before finishing the running one. */
    public final void toggleCapture() {
        // The capture session's recording flag chooses the branch: idle starts a capture, and
        // recording opens the stop dialog below.
        if (!getHudController().recording) {
            CaptureSession session = getHudController();
            SurfaceView view = surfaceView;
            if (!session.recording) {
                session.setSurfaceView(view);
                session.setPendingCount(0);
                session.setEngineStartReport(CaptureSession.Companion.engineReport());
                // With no newline, indexOf gives -1, so the length becomes 0 and the whole report
                // is cleared; with "t,fps\n1,60\n" only "t,fps\n" remains.
                StringBuilder report = session.getStatsCsv();
                // Keep only the first line of the previous report.
                report.setLength(report.indexOf("\n") + 1);
                // The minimum starts at Float.MAX_VALUE and the peak at 0, so the first sample
                // becomes both the minimum and the peak.
                session.setMinFps(Float.MAX_VALUE);
                session.setPeakFps(0f);
                session.setFpsSum(0.0);
                session.setWorstFrameMs(0f);
                session.setSampleCount(0);
                session.setStartTimeMs(SystemClock.elapsedRealtime());
                session.setStartWallMs(System.currentTimeMillis());
                File gameLog = new File(session.captureRoot, "game.log");
                // Records game.log's current size and modification time, or 0 for both when the
                // file does not exist.
                session.setLogOffset(gameLog.isFile() ? gameLog.length() : 0L);
                session.setLogStartMs(gameLog.isFile() ? gameLog.lastModified() : 0L);
                // The pending directory is deleted and created again, so frames and files left
                // from an earlier capture do not mix with the new one.
                File pending = new File(session.captureRoot, "captures/pending");
                FileIO.deleteRecursively(pending);
                pending.mkdirs();
                session.outputFile = pending;
                new File(session.outputFile, "frames").mkdirs();
                try {
                    // A failure to write the probe file is ignored and does not stop the capture
                    // from starting.
                    FileIO.writeText(new File(session.captureRoot, "black_probe"), "1");
                } catch (Throwable ignored) {
                }
                Log.i("PES17.Capture", "capture started");
                // Macro recording starts together with the capture, and recording is set before
                // the HUD refresher is posted.
                MacroRecorder.startRecording();
                session.recording = true;
                session.getMainHandler().post(session.getHudRefresher());
            }
            // The button switches to the opaque red stop style with the timer at zero.
            captureButton.setAlpha(1.0f);
            captureButton.setTextColor(Color.rgb(255, 90, 90));
            captureButton.setText("\u25a0 STOP 0:00");
            showToast(getString(2131558471));
            return;
        }
        // While a capture is running, a title field and a notes field are gathered in a dialog
        // that cannot be cancelled, so the user has to pick the positive or the negative button.
        EditText titleInput = new EditText(this);
        titleInput.setHint(getString(2131558463));
        titleInput.setSingleLine();
        EditText notesInput = new EditText(this);
        notesInput.setHint(getString(2131558464));
        notesInput.setMinLines(2);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        form.addView(titleInput);
        form.addView(notesInput);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131558472);
        builder.setView(form);
        builder.setCancelable(false);
        // The positive listener receives both inputs so it can read the text the user typed.
        builder.setPositiveButton(2131558465, new ActionDialogListener(this, titleInput, notesInput, 1));
        builder.setNegativeButton(2131558461, new GameDialogClickListener(this, 3));
        builder.setOnDismissListener(new GameDismissListener(2, this));
        builder.show();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent ev) {
        // Key events go to default handling while the game has not started, the layout is being
        // edited, the pad is disabled or a macro is playing.
        if (!started || overlay.getEditing() || !gamepadState.enabled || MacroRecorder.playing) {
            return super.dispatchKeyEvent(ev);
        }
        int src = ev.getSource();
        // Only keys whose source has the full gamepad or joystick source bits are mapped; keyboard
        // keys fall through.
        boolean isGamepadSrc = ((src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                           || ((src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
        if (!isGamepadSrc) {
            return super.dispatchKeyEvent(ev);
        }
        int code = ev.getKeyCode();
        int mask = 0;
        // D-pad keys use the low four bits, the same bits the hat switch writes in
        // onGenericMotionEvent. START and MENU share 0x0010, the shoulder buttons use 0x0100 and
        // 0x0200, and the face buttons use 0x1000 to 0x8000. No key sets 0x0400 or 0x0800.
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: mask = 0x0001; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: mask = 0x0002; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: mask = 0x0004; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: mask = 0x0008; break;
            case KeyEvent.KEYCODE_BUTTON_START: case KeyEvent.KEYCODE_MENU: mask = 0x0010; break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: mask = 0x0020; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: mask = 0x0040; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: mask = 0x0080; break;
            case KeyEvent.KEYCODE_BUTTON_L1: mask = 0x0100; break;
            case KeyEvent.KEYCODE_BUTTON_R1: mask = 0x0200; break;
            case KeyEvent.KEYCODE_BUTTON_A: mask = 0x1000; break;
            case KeyEvent.KEYCODE_BUTTON_B: mask = 0x2000; break;
            case KeyEvent.KEYCODE_BUTTON_X: mask = 0x4000; break;
            case KeyEvent.KEYCODE_BUTTON_Y: mask = 0x8000; break;
        }
        if (mask != 0) {
            // assignSlot gives the device id a slot, so buttons from different controllers are
            // kept apart.
            int slot = gamepadState.assignSlot(ev.getDeviceId());
            int action = ev.getAction();
            // A press sets the bit and a release clears it: holding A and then pressing B gives
            // 0x3000, and releasing A leaves 0x2000.
            if (action == KeyEvent.ACTION_DOWN) {
                gamepadState.padStates[slot] |= mask;
            } else if (action == KeyEvent.ACTION_UP) {
                gamepadState.padStates[slot] &= ~mask;
            } else {
                // Any other action, such as ACTION_MULTIPLE, is left to default handling without
                // changing the state.
                return super.dispatchKeyEvent(ev);
            }
            // The new mask is pushed after every press or release, not in batches.
            gamepadState.pushPadState(slot);
            // A pressed pad button hides the touch controls until the screen is touched again.
            if (ev.getAction() == KeyEvent.ACTION_DOWN && !overlayHiddenByKey && prefs.isTouchControls() && !overlay.getEditing()) {
                overlayHiddenByKey = true;
                overlay.releaseAll();
                overlay.setVisibility(View.GONE);
            }
            // A mapped key is consumed, so it does not also reach default key handling.
            return true;
        }
        // Gamepad keys with no mapping still get their default behaviour.
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a touchscreen press-down undoes the hiding; the overlay comes back only if the
        // touch-controls preference is still on. The event is always passed on.
        if (overlayHiddenByKey && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
            // A touch brings back the controls that a gamepad press hid.
            overlayHiddenByKey = false;
            if (prefs.isTouchControls()) {
                overlay.setVisibility(View.VISIBLE);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the system bars again and reapplies the cutout mode after the configuration
        // changes.
        applyImmersiveMode();
    }

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Logs whether the activity was created with saved state.
        EventLog.INSTANCE.log(this, "game.start", new Pair("restored", String.valueOf(saved != null)));
        // Preferences must exist before anything below reads them.
        prefs = new GameSettings(this);
        // The receiver is exported.
        ContextCompat.registerReceiver(this, pauseReceiver,
                new IntentFilter("com.teltevo.recomp.MACRO"),
                ContextCompat.RECEIVER_EXPORTED);
        CrashLog.logTrail(this, "game: starting");
        // If the native library fails to load, an error dialog is shown and no content view is
        // set; started stays false, so later callbacks skip the runtime and the views that were
        // never built.
        if (!NativeBridge.INSTANCE.load()) {
            String loadError = NativeBridge.INSTANCE.loadError();
            showError(getString(2131558545, loadError == null ? "?" : loadError));
            return;
        }
        // Children of a FrameLayout draw in the order they are added, so the surface sits at the
        // bottom, then the overlay, then the HUD, and the buttons are on top.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(new GameSurfaceCallback(this));
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new LayoutView(this);
        // The saved control layout is loaded before the overlay becomes visible.
        overlay.setLayout(GameSupport.loadControls(this));
        overlay.setVisibility(prefs.isTouchControls() ? View.VISIBLE : View.GONE);
        overlay.setOnLayoutEdited(new GameTask(this, 1));
        overlay.setOnSelectionChanged(new MenuAction(this, 0));
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hudContainer = new FrameLayout(this);
        // The HUD is shown for every mode except 0.
        hudContainer.setVisibility(prefs.getHudMode() != 0 ? View.VISIBLE : View.GONE);
        overlay.setPlayStation(prefs.isPlayStation());
        // Compact stats line; tapping it toggles the taller card below.
        statsText = new TextView(this);
        statsText.setTextColor(Color.argb(245, 224, 242, 254));
        statsText.setTextSize(10f);
        statsText.setTypeface(Typeface.MONOSPACE);
        statsText.setPadding(dp(10), dp(4), dp(10), dp(4));
        GradientDrawable chipBg = new GradientDrawable();
        chipBg.setColor(Color.argb(215, 15, 23, 42));
        chipBg.setCornerRadius(dp(10));
        chipBg.setStroke(dp(1), Color.argb(80, 56, 189, 248));
        statsText.setBackground(chipBg);
        statsText.setOnClickListener(new ViewClickListener(this, 0));
        hudContainer.addView(statsText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        hudExpandedCard = new LinearLayout(this);
        hudExpandedCard.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable expBg = new GradientDrawable();
        expBg.setColor(Color.argb(235, 15, 23, 42));
        expBg.setCornerRadius(dp(12));
        expBg.setStroke(dp(1), Color.argb(120, 56, 189, 248));
        hudExpandedCard.setBackground(expBg);
        hudExpandedCard.setPadding(dp(14), dp(10), dp(14), dp(10));
        // The expanded card starts hidden, and only the compact line shows at first.
        hudExpandedCard.setVisibility(View.GONE);
        hudExpandedCard.setOnClickListener(new ViewClickListener(this, 1));
        LinearLayout expHeader = new LinearLayout(this);
        expHeader.setOrientation(LinearLayout.HORIZONTAL);
        expHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView expTitle = new TextView(this);
        expTitle.setText("PES 2018 ANDROID · PERFORMANCE");
        expTitle.setTextColor(Color.argb(255, 56, 189, 248));
        expTitle.setTextSize(11f);
        expTitle.setTypeface(Typeface.DEFAULT_BOLD);
        TextView closeBtn = new TextView(this);
        closeBtn.setText("  [▲ Close]");
        closeBtn.setTextColor(Color.argb(200, 148, 163, 184));
        closeBtn.setTextSize(10f);
        closeBtn.setTypeface(Typeface.MONOSPACE);
        closeBtn.setOnClickListener(new ViewClickListener(this, 2));
        TextView copyBtn = new TextView(this);
        copyBtn.setText(" [⚡ CMD]");
        copyBtn.setTextColor(Color.argb(230, 245, 158, 11));
        copyBtn.setTextSize(10f);
        copyBtn.setTypeface(Typeface.MONOSPACE);
        copyBtn.setOnClickListener(new ViewClickListener(this, 3));
        // A weight of 1 with zero width lets the title take the spare width and pushes the two
        // header buttons to the end.
        expHeader.addView(expTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        expHeader.addView(copyBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        expHeader.addView(closeBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        hudExpandedCard.addView(expHeader);
        hudExpandedText = new TextView(this);
        hudExpandedText.setTextColor(Color.argb(240, 226, 232, 240));
        hudExpandedText.setTextSize(9.5f);
        hudExpandedText.setTypeface(Typeface.MONOSPACE);
        hudExpandedText.setPadding(0, dp(6), 0, 0);
        hudExpandedCard.addView(hudExpandedText);
        // The card has a fixed width of 320 dp and grows in height with its text.
        hudContainer.addView(hudExpandedCard, new FrameLayout.LayoutParams(
                dp(320), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        FrameLayout.LayoutParams hudLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        hudLp.topMargin = dp(6);
        hudLp.setMarginStart(dp(8));
        root.addView(hudContainer, hudLp);
        menuButton = new ImageButton(this);
        menuButton.setImageResource(2131165296);
        menuButton.setBackgroundColor(Color.argb(140, 60, 60, 60));
        menuButton.setScaleType(ImageView.ScaleType.CENTER);
        menuButton.setAlpha(0.55f);
        menuButton.setContentDescription(getString(2131558632));
        menuButton.setOnClickListener(new ViewClickListener(this, 4));
        // The menu button is 38 by 34 dp, 6 dp from the top-end corner, so it covers 6 to 44 dp
        // from the end. Capture starts at 50 dp and macro at 130 dp, which lines them up to its
        // left.
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                dp(38), dp(34), Gravity.TOP | Gravity.END);
        btnLp.topMargin = dp(6);
        btnLp.setMarginEnd(dp(6));
        root.addView(menuButton, btnLp);
        captureButton = makeHudButton("CAPTURE", new GameTask(this, 2));
        FrameLayout.LayoutParams cAp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        cAp.topMargin = dp(6); cAp.setMarginEnd(dp(50));
        root.addView(captureButton, cAp);
        macroButton = makeHudButton("REC MACRO", new GameTask(this, 3));
        FrameLayout.LayoutParams mAp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        mAp.topMargin = dp(6); mAp.setMarginEnd(dp(130));
        root.addView(macroButton, mAp);
        // This needs prefs, the overlay and both buttons, so it runs only after all of them are
        // created.
        updateButtonVisibility();
        setContentView(root);
        applyImmersiveMode();
        // Keeps the screen from turning off while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A "no_sustained" file in the external files dir turns sustained performance mode off.
        File extFilesDir = getExternalFilesDir(null);
        // The variable is true when the marker file exists, and in that case sustained performance
        // mode is turned off.
        boolean lowHz = extFilesDir != null && new File(extFilesDir, "no_sustained").isFile();
        getWindow().setSustainedPerformanceMode(!lowHz);
        CrashLog.logTrail(this, "game: sustained performance mode " + (lowHz ? "off" : "on"));
        // Feed Android's thermal status to the runtime; best effort.
        if (Build.VERSION.SDK_INT >= 29) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The current thermal status is sent first, then the listener is registered; if
                // either step throws, the reference is dropped so onDestroy will not try to
                // unregister it.
                ThermalStatusListener tl = thermalListener = new ThermalStatusListener();
                try {
                    NativeBridge.INSTANCE.nativeSetThermalStatus(pm.getCurrentThermalStatus());
                    pm.addThermalStatusListener(tl);
                } catch (Throwable ignored) {
                    thermalListener = null;
                }
            }
        }
        // Request a 60 Hz display mode when preferred or when frame generation is on.
        if (prefs.preferences.getBoolean("prefer60Hz", true)
                || prefs.preferences.getBoolean("frameGeneration", false)) {
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.preferredRefreshRate = 60f;
            Display disp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : getWindowManager().getDefaultDisplay();
            if (disp != null) {
                Display.Mode[] modes = disp.getSupportedModes();
                Display.Mode bestMode = null;
                // Picks the first mode within 1 Hz of 60, so 59.94 qualifies and 90 does not. With
                // no match, only preferredRefreshRate is set.
                for (Display.Mode m : modes) {
                    if (Math.abs(m.getRefreshRate() - 60f) < 1f) { bestMode = m; break; }
                }
                if (bestMode != null) wlp.preferredDisplayModeId = bestMode.getModeId();
            }
            getWindow().setAttributes(wlp);
        }
        // On API 31 and above the default vibrator comes from VibratorManager. It may be null, and
        // onRumble then skips vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Object service = getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            VibratorManager vibratorManager = service instanceof VibratorManager ? (VibratorManager) service : null;
            vibrator = vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
        } else {
            Object service = getSystemService(Context.VIBRATOR_SERVICE);
            vibrator = service instanceof Vibrator ? (Vibrator) service : null;
        }
        // The listener is set before init and start; onDestroy clears it.
        NativeBridge.INSTANCE.setListener(this);
        String internal = getFilesDir().getAbsolutePath();
        File ext = getExternalFilesDir(null);
        // When external storage is unavailable, the internal files directory stands in as the
        // external path.
        String external = (ext == null ? getFilesDir() : ext).getAbsolutePath();
        NativeBridge.INSTANCE.nativeInit(internal, external, getCacheDir().getAbsolutePath(),
                getApplicationInfo().nativeLibraryDir, this);
        // Options use string values: most use "1" to turn on and an empty string to leave unset,
        // while MSAA sends "0" or "1" and HINT sends "" or "0".
        NativeBridge.INSTANCE.nativeSetOption("PES17_FULLSCREEN", "1");
        NativeBridge.INSTANCE.nativeSetOption("PES17_NO_AUDIO",
                prefs.preferences.getBoolean("audio", true) ? "" : "1");
        NativeBridge.INSTANCE.nativeSetOption("PES17_NO_MSAA",
                prefs.preferences.getBoolean("multisampling", true) ? "0" : "1");
        // Render scale is only passed on for 1-3.
        int scale = prefs.getRenderScale();
        // Scales outside 1 to 3, such as 0 or 4, leave the option unset.
        if (scale >= 1 && scale <= 3) {
            NativeBridge.INSTANCE.nativeSetOption("PES17_SCALE", String.valueOf(prefs.getRenderScale()));
        }
        NativeBridge.INSTANCE.nativeSetOption("PES17_STUTTERS", "1");
        NativeBridge.INSTANCE.nativeSetOption("PES17_BLACK_GUARD",
                prefs.preferences.getBoolean("blackGuard", false) ? "1" : "");
        NativeBridge.INSTANCE.nativeSetOption("PES17_ARENA_MB",
                prefs.preferences.getInt("arenaMB", 0) > 0
                        ? String.valueOf(prefs.preferences.getInt("arenaMB", 0)) : "");
        // Experimental compatibility options; an empty value clears the option.
        NativeBridge.INSTANCE.nativeSetOption("PES17_FORCE_LEGACY_RENDERING",
                prefs.preferences.getBoolean("expLegacy", false) ? "1" : "");
        NativeBridge.INSTANCE.nativeSetOption("PES17_NO_DISPLAY_TABLE",
                prefs.preferences.getBoolean("expNoTable", false) ? "1" : "");
        NativeBridge.INSTANCE.nativeSetOption("PES17_FORCE_BC_HW",
                prefs.preferences.getBoolean("expBcHw", false) ? "1" : "");
        NativeBridge.INSTANCE.nativeSetOption("PES17_DYNAMIC_DEPTH_STATE",
                prefs.preferences.getBoolean("expDynamicDepth", false) ? "1" : "");
        // Locale.US keeps a dot as the decimal separator on every device locale; a scene scale of
        // 85 is sent as "0.8500".
        NativeBridge.INSTANCE.nativeSetOption("PES17_SCENE_SCALE",
                String.format(Locale.US, "%.4f", prefs.getSceneScale() / 100.0));
        // The ball scale is clamped to 100 to 300 and divided by 100: the default 150 gives
        // "1.50", 400 gives "3.00" and 50 gives "1.00".
        NativeBridge.INSTANCE.nativeSetOption("PES17_BALL_SCALE",
                String.format(Locale.US, "%.2f", RangesKt.coerceIn(prefs.preferences.getInt("ballScale", 150), 100, 300) / 100.0));
        NativeBridge.INSTANCE.nativeSetOption("PES17_HEAT_SCALE", prefs.isHeatScale() ? "1" : "");
        NativeBridge.INSTANCE.nativeSetOption("PES17_LOAD_SCALE", prefs.isLoadScale() ? "1" : "");
        NativeBridge.INSTANCE.nativeSetOption("PES17_HINT",
                prefs.preferences.getBoolean("perfHint", true) ? "" : "0");
        NativeBridge.INSTANCE.nativeSetOption("PES17_NO_CROWD",
                prefs.preferences.getBoolean("crowd", true) ? "" : "1");
        // FSR 1.0 upscaling at present.
        NativeBridge.INSTANCE.nativeSetOption("PES17_UPSCALER",
                prefs.preferences.getBoolean("fsr", false) ? "fsr" : "");
        NativeBridge.INSTANCE.nativeSetOption("PES17_FSR_SHARPNESS",
                String.format(Locale.US, "%.1f", prefs.getFsrSharpness()));
        // A non-empty fps_limit file in the external files dir overrides the configured limit.
        String runtimeFpsLimit = null;
        try {
            File extDirPath = getExternalFilesDir(null);
            if (extDirPath != null) {
                File dat = new File(extDirPath, "fps_limit");
                // The file's trimmed text is used as it is; any read error leaves the override
                // unset.
                if (dat.isFile()) runtimeFpsLimit = StringUtils.trim(FileIO.readText(dat)).toString();
            }
        } catch (Exception ignored) {
            runtimeFpsLimit = null;
        }
        NativeBridge.INSTANCE.nativeSetOption("PES17_FRAMEGEN",
                prefs.preferences.getBoolean("frameGeneration", false) ? "1" : "");
        // Frame generation forces "30". Otherwise a limit under 60 is sent as a number, so 45
        // gives "45", while 60 or more sends an empty value. A non-empty file value replaces
        // either result.
        String fpsLimit = prefs.preferences.getBoolean("frameGeneration", false) ? "30" : (prefs.getFpsLimit() < 60 ? String.valueOf(prefs.getFpsLimit()) : "");
        if (runtimeFpsLimit != null && !runtimeFpsLimit.isEmpty()) {
            fpsLimit = runtimeFpsLimit;
        }
        NativeBridge.INSTANCE.nativeSetOption("PES17_FPS_LIMIT", fpsLimit);
        String aspect;
        // The maximum window bounds are used on API 30 and above, and the real display metrics
        // below that.
        if (prefs.preferences.getBoolean("widescreen", true)) {
            Pair size;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = getWindowManager().getMaximumWindowMetrics().getBounds();
                size = new Pair(bounds.width(), bounds.height());
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                size = new Pair(metrics.widthPixels, metrics.heightPixels);
            }
            int width = ((Number) size.getFirst()).intValue();
            int height = ((Number) size.getSecond()).intValue();
            // The aspect ratio is the long side over the short side, so portrait and landscape
            // give the same value: 2400 by 1080 gives "2.2222". A zero short side falls back to
            // 16:9, "1.7778".
            float longSide = Math.max(width, height);
            float shortSide = Math.min(width, height);
            aspect = String.format(Locale.US, "%.4f", shortSide > 0f ? longSide / shortSide : 1.7777778f);
        } else {
            aspect = "";
        }
        NativeBridge.INSTANCE.nativeSetOption("PES17_ASPECT", aspect);
        NativeBridge.INSTANCE.nativeSetOption("PES17_NO_SHADOW",
                prefs.preferences.getBoolean("lowMemory", false) ? "1" : "");
        NativeBridge.INSTANCE.nativeSetOption("PES17_SHADER_PREWARM_ALL",
                prefs.preferences.getBoolean("prewarmAllShaders", false) ? "1" : "");
        NativeBridge.INSTANCE.nativeSetOption("PES17_TEXTURE_BUDGET_MB",
                prefs.getTextureBudgetMb() > 0 ? String.valueOf(prefs.getTextureBudgetMb()) : "");
        // Persistent shader cache: migrate an older internal copy, else seed it from the bundled asset.
        File cacheFile = ext != null ? new File(ext, "shader_cache.bin") : new File(getFilesDir(), "shader_cache.bin");
        // With no cache file yet, a non-empty internal shader_cache.bin is copied first, then a
        // non-empty legacy "shaders" file. A copied file is used without comparing it to the
        // bundled asset, and only when neither exists is the asset used.
        if (!cacheFile.exists()) {
            File intFile = new File(getFilesDir(), "shader_cache.bin");
            File legacyFile = new File(getFilesDir(), "shaders");
            if (intFile.exists() && intFile.length() > 0) FileIO.copyTo(intFile, cacheFile, true);
            else if (legacyFile.exists() && legacyFile.length() > 0) FileIO.copyTo(legacyFile, cacheFile, true);
            else seedShaderCache(cacheFile);
        } else {
            // An existing cache is replaced only when seedShaderCache finds the bundled one newer
            // or larger.
            seedShaderCache(cacheFile);
        }
        NativeBridge.INSTANCE.nativeSetOption("PES17_PIPELINE_CACHE", getFilesDir().getAbsolutePath() + "/pipeline.cache");
        NativeBridge.INSTANCE.nativeSetOption("PES17_SHADER_CACHE", cacheFile.getAbsolutePath());
        NativeBridge.INSTANCE.nativeSetOption("PES17_TEXTURE_STORE", getFilesDir().getAbsolutePath() + "/texture_store.bin");
        // Thumbstick camera tuning.
        NativeBridge.INSTANCE.nativeLookSettings(
                prefs.preferences.getFloat("lookX", 1f),
                prefs.preferences.getFloat("lookY", 1f),
                prefs.preferences.getFloat("lookSmoothing", 0.35f),
                prefs.preferences.getBoolean("lookInvert", false),
                prefs.preferences.getFloat("lookSaturation", 1f));
        // The runtime and gamepadState are both told whether pad input is enabled.
        NativeBridge.INSTANCE.nativePadEnabled(prefs.isPadEnabled());
        // A custom driver is selected only when both the package and the library name are set.
        String driverPackage = prefs.getDriverPackage();
        // SharedPreferences.getString may still return null when a null was stored, so null is
        // treated as an empty string.
        String driverLibrary = prefs.preferences.getString("driverLibrary", "");
        if (driverLibrary == null) {
            driverLibrary = "";
        }
        // If either value is missing, empty strings are passed so that no custom driver is
        // selected.
        if (!driverPackage.isEmpty() && !driverLibrary.isEmpty()) {
            NativeBridge.INSTANCE.nativeSelectDriver(driverPackage, driverLibrary);
        } else {
            NativeBridge.INSTANCE.nativeSelectDriver("", "");
        }
        // Registered with this activity as its lifecycle owner, so the callback is removed when
        // the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackCallbackEntry(this, 1));
        String lib = prefs.getGameDir();
        // An empty game directory, or one the runtime does not report as installed, stops startup
        // with an error before nativeStart is called.
        if (lib.isEmpty() || !NativeBridge.INSTANCE.nativeGameInstalled(lib)) {
            showError(getString(2131558546));
            return;
        }
        CrashLog.logTrail(this, "game: handing over to the runtime");
        // When the start fails, the runtime's own status text is shown, or a generic message if
        // that text is empty.
        if (!NativeBridge.INSTANCE.nativeStart(lib)) {
            String why = NativeBridge.INSTANCE.nativeStatus();
            if (why.isEmpty()) {
                why = getString(2131558547);
            }
            showError(why);
            return;
        }
        // From here on, the input, pause, resume and destroy handlers act on the runtime.
        started = true;
        startForegroundService(new Intent(this, GameService.class));
        EventLog.INSTANCE.log(this, "startup.ready");
        // Mode 1 is used only when padAsPlayer2 is set and developer mode is on; every other case
        // uses mode 0.
        gamepadState.setMode(prefs.preferences.getBoolean("padAsPlayer2", false) && prefs.isDeveloperMode() ? 1 : 0);
        gamepadState.setEnabled(prefs.isPadEnabled());
        gamepadState.refreshDevices();
        // The flag is set before the thread starts, and onDestroy clears it to stop the thread.
        hwMonitorActive = true;
        Thread t = new Thread(new GameActivityTask(this, 0));
        // A daemon thread does not keep the process alive by itself.
        t.setDaemon(true);
        t.setName("pes17-hw-monitor");
        t.start();
        hwMonitorThread = t;
        // Starts the HUD refresh on the main thread; onPause removes it and onResume posts it
        // again.
        mainHandler.post(hudRefresher);
    }

    @Override
    public final void onDestroy() {
        // Unregisters the thermal listener under the same API check, API 29 and above, that was
        // used to register it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ThermalStatusListener tl = thermalListener;
            if (tl != null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    pm.removeThermalStatusListener(tl);
                }
                thermalListener = null;
            }
        }
        try {
            // Unregistering throws if the receiver was never registered, and that is ignored here.
            unregisterReceiver(pauseReceiver);
        } catch (Throwable ignored) {
        }
        // Clears the playback flag and interrupts the player thread, so macro playback stops
        // together with the activity.
        MacroRecorder.playing = false;
        Thread rt = MacroRecorder.playerThread;
        if (rt != null) rt.interrupt();
        super.onDestroy();
        // Clears the monitor flag and interrupts its thread, then drops the reference.
        hwMonitorActive = false;
        Thread hwt = hwMonitorThread;
        if (hwt != null) hwt.interrupt();
        hwMonitorThread = null;
        // Passing null removes every pending callback and message on mainHandler, including the
        // HUD refresher.
        mainHandler.removeCallbacksAndMessages(null);
        // The listener is cleared, so runtime callbacks no longer reach this destroyed activity.
        NativeBridge.INSTANCE.setListener(null);
        // A configuration change recreates the Activity while the game carries on.
        if (started && !isChangingConfigurations()) {
            stopService(new Intent(this, GameService.class));
            NativeBridge.INSTANCE.nativeRequestStop();
            EventLog.INSTANCE.log(this, "game.end", new Pair("why", "destroy"));
            // Leaving the game ends the whole process.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent ev) {
        // Uses the same gates as key events: the game started, no layout editing, the pad enabled,
        // and no macro playing.
        if (started && !overlay.getEditing() && gamepadState.enabled && !MacroRecorder.playing) {
            int src = ev.getSource();
            boolean isJoystickSrc = (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            // Only ACTION_MOVE events from a joystick source are mapped; anything else goes to the
            // default handler.
            if (isJoystickSrc && ev.getAction() == MotionEvent.ACTION_MOVE) {
                int slot = gamepadState.assignSlot(ev.getDeviceId());
                float lx = GamepadManager.axisDeadzone(ev, MotionEvent.AXIS_X);
                float ly = GamepadManager.axisDeadzone(ev, MotionEvent.AXIS_Y);
                // The right stick is read from Z and RZ when the device reports ranges for them,
                // and from RX and RY otherwise.
                float rx = (ev.getDevice() != null && ev.getDevice().getMotionRange(MotionEvent.AXIS_Z, ev.getSource()) != null)
                        ? GamepadManager.axisDeadzone(ev, MotionEvent.AXIS_Z)
                        : GamepadManager.axisDeadzone(ev, MotionEvent.AXIS_RX);
                float ry = (ev.getDevice() != null && ev.getDevice().getMotionRange(MotionEvent.AXIS_RZ, ev.getSource()) != null)
                        ? GamepadManager.axisDeadzone(ev, MotionEvent.AXIS_RZ)
                        : GamepadManager.axisDeadzone(ev, MotionEvent.AXIS_RY);

                float[] axes = gamepadState.axisValues[slot];
                axes[0] = lx;
                // Android's Y axes are positive downward, so both Y values are negated to make
                // pushing up give a positive value.
                axes[1] = -ly;
                axes[2] = rx;
                axes[3] = -ry;

                // When a trigger axis reads 0 or less, the brake or gas axis is read instead.
                float lt = ev.getAxisValue(MotionEvent.AXIS_LTRIGGER);
                if (!(lt > 0f)) lt = ev.getAxisValue(MotionEvent.AXIS_BRAKE);
                float rt = ev.getAxisValue(MotionEvent.AXIS_RTRIGGER);
                if (!(rt > 0f)) rt = ev.getAxisValue(MotionEvent.AXIS_GAS);
                // Trigger values are clamped to 0..1, scaled to 0..255 and truncated: 0.5 gives
                // 127 and 1.2 gives 255.
                gamepadState.buttonStates[slot][0] = (int) (RangesKt.coerceIn(lt, 0f, 1f) * 255.0f);
                gamepadState.buttonStates[slot][1] = (int) (RangesKt.coerceIn(rt, 0f, 1f) * 255.0f);

                // The hat switch drives the d-pad bits.
                float hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
                float hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
                int mask = 0;
                // Hat values past 0.5 set the same d-pad bits as the keys: X at -1 is left
                // (0x0004), and Y at -1 is up (0x0001).
                if (hx < -0.5f) mask |= 0x0004;
                if (hx > 0.5f) mask |= 0x0008;
                if (hy < -0.5f) mask |= 0x0001;
                if (hy > 0.5f) mask |= 0x0002;

                // Only the low four d-pad bits are replaced, so the button bits are kept: state
                // 0x1001 with the hat pushed right becomes 0x1008.
                gamepadState.padStates[slot] = (gamepadState.padStates[slot] & ~0x0F) | mask;
                gamepadState.pushPadState(slot);
                return true;
            }
        }
        return super.onGenericMotionEvent(ev);
    }

    @Override
    public final void onKeyboard(final String title, final String description, final String initial, final int inputType) {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so the input prompt is always built on the UI thread.
        runOnUiThread(new DeferredTask(this, title, description, initial, inputType));
    }

    @Override
    public final void onPause() {
        // super.onPause runs every time, but runtime work happens only after a successful start.
        super.onPause();
        if (!started) {
            return;
        }
        // Pauses the runtime, drops the performance hint, releases any held touch controls, stops
        // the HUD refresh and saves the current layout.
        NativeBridge.INSTANCE.nativeSetPaused(true);
        setPerformanceHint(false);
        overlay.releaseAll();
        mainHandler.removeCallbacks(hudRefresher);
        overlay.getLayout().save(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        applyImmersiveMode();
        // The battery saver warning is shown on every resume, even when the game never started.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isPowerSaveMode()) {
            Toast.makeText(this, "Battery Saver is on: the game runs slower and less smoothly. Turn it off for 60 fps.", Toast.LENGTH_LONG).show();
        }
        if (!started) {
            return;
        }
        NativeBridge bridge = NativeBridge.INSTANCE;
        bridge.nativeSetPaused(false);
        setPerformanceHint(true);
        // After unpausing, the runtime is asked to restore memory, and the gamepad mode, enabled
        // state and device list are read again from the current preferences.
        bridge.nativeRestoreMemory();
        boolean p2host = prefs.preferences.getBoolean("padAsPlayer2", false) && prefs.isDeveloperMode();
        GamepadManager gm = gamepadState;
        gm.setMode(p2host ? 1 : 0);
        gm.setEnabled(prefs.isPadEnabled());
        gm.refreshDevices();
        // Reload the saved layout unless it is being edited.
        if (!overlay.getEditing()) {
            overlay.setLayout(GameSupport.loadControls(this));
        }
        overlay.setPlayStation(prefs.isPlayStation());
        // The HUD visibility and button state are applied again, since the preferences may have
        // changed while the activity was paused.
        hudContainer.setVisibility(prefs.getHudMode() == 0 ? View.GONE : View.VISIBLE);
        updateButtonVisibility();
        mainHandler.post(hudRefresher);
    }

    @Override
    public final void onRumble(final int player, final int left, final int right) {
        // Only player 0 vibrates, and only when the vibration preference is on.
        if (!prefs.preferences.getBoolean("vibration", true) || player != 0) {
            return;
        }
        // The stronger motor sets the strength, so (80, 120) followed by (120, 40) both give 120,
        // and the second call returns early.
        int strength = Math.max(left, right);
        if (strength == lastRumbleStrength) {
            return;
        }
        // The strength is recorded even when no vibrator exists.
        lastRumbleStrength = strength;
        final Vibrator device = vibrator;
        if (device == null) {
            return;
        }
        mainHandler.post(new VibrateTask(strength, device));
    }

    @Override
    public final void onStatus(final String text) {
        // The status update is posted to the main thread, because the views may only change there.
        mainHandler.post(new StatusUpdateTask(this, text, 0));
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        NativeBridge bridge = NativeBridge.INSTANCE;
        // Only levels at or above TRIM_MEMORY_RUNNING_LOW are passed on, and only when the library
        // is loaded; TRIM_MEMORY_RUNNING_MODERATE, for example, is not forwarded.
        if (bridge.isLoaded() && level >= TRIM_MEMORY_RUNNING_LOW) {
            bridge.nativeTrimMemory(level);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are hidden again when focus returns, for example after a dialog closes.
        if (hasFocus) applyImmersiveMode();
    }

    /**
     * Copies the bundled shader cache over the given file unless the file already holds a
     * compatible cache with at least as many pipelines.
     */
    public final void seedShaderCache(File file) {
        ShaderCacheHeader bundled = null;
        try {
            InputStream stream = getAssets().open("shader_cache.bin");
            // readCacheHeader closes the asset stream itself.
            bundled = readCacheHeader(stream);
        } catch (Exception ignored) {
        }
        if (bundled == null) {
            return;
        }
        ShaderCacheHeader existing;
        // A file shorter than 16 bytes is treated as having no cache.
        if (file.exists() && file.length() >= 16L) {
            try {
                existing = readCacheHeader(new FileInputStream(file));
            } catch (Exception e) {
                existing = null;
            }
        } else {
            existing = null;
        }
        int bundledCount = bundled.pipelineCount;
        // The existing file is kept only when magic and version match and the bundled count is not
        // larger: 500 bundled against 800 existing keeps the file, while a version mismatch
        // overwrites it even if it has more pipelines.
        if (existing != null && (bundled.magic == existing.magic && bundled.version == existing.version
                && bundledCount <= existing.pipelineCount)) {
            return;
        }
        InputStream input;
        try {
            // The asset is opened again, because the first stream was read and closed for the
            // header.
            input = getAssets().open("shader_cache.bin");
        } catch (Exception e) {
            return;
        }
        try {
            try {
                FileOutputStream output = new FileOutputStream(file);
                try {
                    // The copy uses an 8 KiB buffer, and both streams are closed whether or not
                    // the copy fails.
                    ByteStreamsKt.copyTo(input, output, 8192);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(output, e);
                    throw e;
                }
                CloseableKt.closeFinally(output, null);
            } catch (Throwable e) {
                CloseableKt.closeFinally(input, e);
                throw e;
            }
            CloseableKt.closeFinally(input, null);
            // Copy failures are ignored, so startup goes on whatever the state of the file.
            Log.i("PES17", "Shader seed: bundled " + bundledCount + " pipelines replaces " + (existing != null ? existing.pipelineCount : 0));
        } catch (Exception ignored) {
        }
    }

    public final void updateButtonVisibility() {
        // Capture is shown in developer mode or while a capture is recording, and both buttons are
        // hidden while the layout is being edited.
        boolean showCapture = prefs.isDeveloperMode() || getHudController().recording;
        captureButton.setVisibility(showCapture && !overlay.getEditing() ? View.VISIBLE : View.GONE);
        boolean showMacro = prefs.isDeveloperMode() || MacroRecorder.recording;
        macroButton.setVisibility(showMacro && !overlay.getEditing() ? View.VISIBLE : View.GONE);
        updateMacroButton();
        // Outside developer mode, an expanded card folds back into the compact stats line.
        if (!prefs.isDeveloperMode() && hudExpanded) {
            hudExpanded = false;
            hudExpandedCard.setVisibility(View.GONE);
            statsText.setVisibility(View.VISIBLE);
        }
    }

    public final void finishEditing() {
        // Editing is turned off before updateButtonVisibility runs, because that method checks
        // getEditing.
        overlay.setEditing(false);
        overlay.setSelected(null);
        LayoutEditor editor = menuPanel;
        // The editor views are removed only while the editor is marked shown, and the flag is then
        // cleared so a second call does nothing.
        if (editor != null && editor.shown) {
            ViewGroup parent = editor.parent;
            parent.removeView(editor.panel);
            parent.removeView(editor.toolbar);
            parent.removeView(editor.palette);
            editor.shown = false;
        }
        menuButton.setVisibility(View.VISIBLE);
        overlay.setVisibility(prefs.isTouchControls() ? View.VISIBLE : View.GONE);
        updateButtonVisibility();
        // The edited layout is saved and the runtime is unpaused once the overlay is back in play
        // mode.
        overlay.getLayout().save(this);
        NativeBridge.INSTANCE.nativeSetPaused(false);
        applyImmersiveMode();
    }

    public final void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131558460);
        builder.setMessage(message);
        // The dialog cannot be cancelled and has only the positive button, so that listener
        // handles every way of leaving it.
        builder.setCancelable(false);
        builder.setPositiveButton(2131558490, new GameDialogClickListener(this, 0));
        builder.show();
    }

    public final CaptureSession getHudController() {
        // The first call creates the capture session through captureSessionLazy; later calls
        // return the same instance.
        return (CaptureSession) captureSessionLazy.getValue();
    }

    public final void applyImmersiveMode() {
        // Lets the content draw behind the system bars, hides them, and lets a swipe show them
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Cutout mode 1 is short-edges; the attributes are written only when the mode differs,
            // which avoids needless window updates.
            if (attributes.layoutInDisplayCutoutMode != 1) {
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(attributes);
            }
        }
    }

    public final int dp(int value) {
        // Scales by the display density and rounds: 12 dp at a density of 2.75 gives 33 px.
        return MathKt.roundToInt(value * getResources().getDisplayMetrics().density);
    }

    public final void exitGame() {
        // Saves the layout first, stops the runtime if the library is loaded, closes the task, and
        // posts a follow-up task 120 ms later.
        overlay.getLayout().save(this);
        NativeBridge bridge = NativeBridge.INSTANCE;
        if (bridge.isLoaded()) {
            bridge.nativeRequestStop();
        }
        finishAndRemoveTask();
        mainHandler.postDelayed(new GameActivityTask(this, 2), 120L);
    }
}
