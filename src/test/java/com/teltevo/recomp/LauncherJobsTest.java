/*
 * Tests MainActivity, the launcher screen, under Robolectric. Every start and resume passes
 * through settled, which holds GameSupport.recoveryLock while the step and the main looper run,
 * then waits for the recovery threads. This keeps the patch lock a recovery takes briefly from
 * showing up as a busy game folder in the status being asserted. Tests set state in the "pes17"
 * preferences, in files under the app's folders or a temporary folder, and in TestHost flags such
 * as storage access and a running game. They resume the same controller to make the launcher
 * re-read that state, then check status and footer texts, started intents and dialog texts
 * gathered by texts().
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.gameFolder;
import static com.teltevo.recomp.TestHost.gameRunning;
import static com.teltevo.recomp.TestHost.idle;
import static com.teltevo.recomp.TestHost.text;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.install.PatchInstaller;
import app.ui2.GameSupport;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kotlin.io.FilesKt;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launcher screen (MainActivity): crash dialog, status, Play/Setup, auto-launch, menu, log viewer. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void host() {
        app = TestHost.prepare();
        // cachedGameFolder is static and outlives each test, so it is cleared; otherwise a folder
        // found by an earlier test could decide this test's status.
        GameSupport.cachedGameFolder = null;
        prefs = app.getSharedPreferences("pes17", Context.MODE_PRIVATE);
    }

    @Test
    public void pendingCrashDialogSharesMailsAndIsDismissedOnce() throws Exception {
        // A crash report file that has no ".seen" marker next to it is what makes the launcher
        // show the crash dialog at start.
        File crash = new File(app.getFilesDir(), "last-crash-launcher.txt");
        write(crash, "\n2026-01-02 10:00:00\nthread: main\njava.lang.IllegalStateException: boom\n");
        MainActivity activity = start(new Intent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog).contains("The last session crashed"));
        assertTrue(texts(dialog).stream().anyMatch(t -> t.contains("IllegalStateException: boom")));

        // The neutral button shares the report: a chooser titled "Share via" wraps an ACTION_SEND
        // whose text carries the crash lines.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share via", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("PES 2018 log", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));

        // Email starts the diagnostics export and shows its result.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // updateRequested is true while the diagnostics export runs on a background thread; the
        // result dialog is read only after it drops back to false.
        assertTrue(activity.updateRequested);
        waitFor(() -> !activity.updateRequested); // the export ends
        File[] zips = new File(activity.getExternalFilesDir(null), "diagnostics").listFiles((d, n) -> n.endsWith(".zip"));
        String result = String.join("\n", texts(ShadowDialog.getLatestDialog()));
        // The export writes a zip under diagnostics, and the result dialog names at least one of
        // those zips.
        assertTrue(result, java.util.Arrays.stream(zips).anyMatch(z -> result.contains(z.getName())));

        // The positive button writes the ".seen" marker. A second launcher start then shows no new
        // dialog, which is why the same dialog object is still the latest.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(app.getFilesDir(), "last-crash-launcher.txt.seen").isFile());
        Dialog before = ShadowDialog.getLatestDialog();
        start(new Intent());
        assertTrue("a seen crash is not shown again", ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void statusFollowsTheGameFolderAndFooterShowsDeviceDriverBuild() throws Exception {
        // autoLaunch is off, so setup only shows the status and does not start the game.
        prefs.edit().putBoolean("autoLaunch", false).commit();
        ActivityController<MainActivity> controller = controller(new Intent());
        MainActivity activity = controller.get();
        assertEquals("No game found. Press Play to choose the game folder.", text(activity, R.id.status_text));
        assertEquals("Version 0.3.0-patches (pes2018) (18)", text(activity, R.id.version_text));
        String footer = text(activity, R.id.footer_text);
        assertTrue(footer, footer.startsWith("robolectric robolectric (No Vulkan), Android "));
        assertTrue(footer, footer.endsWith(" · driver: system · build pes2018 · 2026-11-16 10:38"));

        // A stored folder that fails the runtime's check: outside the app's folders it needs storage access.
        File outside = gameFolder(tmp.newFolder("outside"), "");
        prefs.edit().putString("gameDirectory", outside.getPath()).commit();
        // Storage access is reported as denied; the outside folder then gets the storage message,
        // while the folder inside the app's external files needs no access and gets "No game found
        // in".
        TestHost.storageAccess(app, false);
        resume(controller);
        assertEquals("Storage access is needed to read:\n" + outside.getPath(), text(activity, R.id.status_text));
        assertFalse(activity.findViewById(R.id.play_button).isEnabled());
        // Both folders here are built with an empty second argument, which the runtime's check
        // refuses; "XEX2" below passes it.
        File inside = gameFolder(new File(activity.getExternalFilesDir(null), "mine"), "");
        prefs.edit().putString("gameDirectory", inside.getPath()).commit();
        resume(controller);
        assertEquals("No game found in:\n" + inside.getPath(), text(activity, R.id.status_text));

        // A stored folder that passes, with a driver whose library exists: the footer names its folder.
        File good = gameFolder(tmp.newFolder("good"), "XEX2");
        File driver = tmp.newFolder("drivers", "turnip");
        write(new File(driver, "libvulkan.so"), new byte[] {1});
        // driverDirectory and driverLibrary are set together; the library file exists, so the
        // driver counts as present and the footer names the driver's folder.
        prefs.edit().putString("gameDirectory", good.getPath()).putString("driverDirectory", driver.getPath())
                .putString("driverLibrary", "libvulkan.so").commit();
        resume(controller);
        assertEquals("Game installed:\n" + good.getPath(), text(activity, R.id.status_text));
        assertTrue(activity.findViewById(R.id.play_button).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.direct_launch_switch).getVisibility());
        assertTrue(text(activity, R.id.footer_text).contains(" · driver: turnip · "));
        // The native bridge reports the driver library, so the stored driver reached the runtime.
        assertTrue(NativeBridge.INSTANCE.nativeDriverDescription().contains("libvulkan.so"));

        // A stale driver is dropped; a game in the app's own folder is found by the scan and stored.
        File found = gameFolder(new File(activity.getExternalFilesDir(null), "game"), "XEX2");
        // An empty gameDirectory makes the launcher scan the app's own folder, and a
        // driverDirectory whose path does not exist counts as stale.
        prefs.edit().putString("gameDirectory", "").putString("driverDirectory", "/gone").commit();
        resume(controller);
        assertEquals("Game found and stored:\n" + found.getPath(), text(activity, R.id.status_text));
        assertEquals(found.getPath(), prefs.getString("gameDirectory", ""));
        // The default "x" tells a cleared value ("") apart from a key that was never written.
        assertEquals("", prefs.getString("driverDirectory", "x"));
        assertTrue(text(activity, R.id.footer_text).contains(" · driver: system · "));
    }

    @Test
    public void playOpensTheScreenOfEachState() throws Exception {
        prefs.edit().putBoolean("autoLaunch", false).commit();
        File ext = app.getExternalFilesDir(null);
        // No source: the game-folder picker, whose result names the folder and refreshes the status.
        ActivityController<MainActivity> controller = controller(new Intent());
        MainActivity activity = controller.get();
        activity.findViewById(R.id.play_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GameFolderActivity.class.getName(), picker.getComponent().getClassName());
        // With nothing found, the picker opens with no start path; a folder found later is passed
        // as game_folder.start_path.
        assertNull(picker.getStringExtra("game_folder.start_path"));
        // The folder picker's result carries the chosen path in "game_folder.path"; the launcher
        // shows it in its detail panel.
        shadowOf(activity).receiveResult(picker, -1, new Intent().putExtra("game_folder.path", "/x/PES2018"));
        assertEquals("Game folder changed", text(activity, R.id.detail_title));
        assertEquals("Game folder: /x/PES2018", text(activity, R.id.detail_text));

        // A detected folder (default.xex the runtime refuses, plus a CPK): the picker opens at it.
        File folder = gameFolder(new File(ext, "PES2018"), "");
        // The CPK next to a refused default.xex makes the status read "Game found (folder)", not
        // "No game found".
        write(new File(folder, "data.cpk"), new byte[] {1});
        resume(controller);
        assertTrue(text(activity, R.id.status_text).startsWith("Game found (folder):\nPES2018"));
        activity.findViewById(R.id.play_button).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(folder.getPath(), picker.getStringExtra("game_folder.start_path"));
        // The folder is deleted so the next resume sees only the disc image.
        FilesKt.deleteRecursively(folder);

        // One ISO: Setup opens the install screen on it.
        File iso = iso(new File(ext, "game.iso"));
        resume(controller);
        // With a disc image and no installed game, the play button is relabeled Setup and starts
        // InstallActivity with the image and auto_start instead of a picker.
        assertEquals("Setup", text(activity, R.id.play_button));
        activity.findViewById(R.id.play_button).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(iso.getPath(), install.getStringExtra("initial_path"));
        assertTrue(install.getBooleanExtra("auto_start", false));

        // Two ISOs: a chooser; the picked one is remembered and installed.
        iso(new File(ext, "import/second.iso"));
        resume(controller);
        activity.findViewById(R.id.play_button).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, chooser.getListView().getAdapter().getCount());
        // The picked row indexes sources directly, so row 1 maps to sources.get(1); idle runs the
        // click's queued work before the started intent is read.
        chooser.getListView().performItemClick(null, 1, 1);
        idle();
        install = shadowOf(activity).getNextStartedActivity();
        String picked = activity.sources.get(1).file.getAbsolutePath();
        assertEquals(picked, install.getStringExtra("initial_path"));
        // The picked image is stored as lastSource, so it can be offered again on a later start.
        assertEquals(picked, prefs.getString("lastSource", ""));

        // An installed game: the game screen, but not while a patch operation holds the lock.
        File good = gameFolder(tmp.newFolder("good"), "XEX2");
        prefs.edit().putString("gameDirectory", good.getPath()).commit();
        // The installer is built on the game folder's parent, which is where the launcher looks
        // for the patch lock.
        PatchInstaller installer = new PatchInstaller(good.getParentFile());
        // Drops intents started earlier in the test, so the assertNull below sees only what this
        // click starts.
        shadowOf(activity).clearNextStartedActivities();
        // While the lock is held, resume shows the busy status and disables Play. performClick
        // still calls the listener on a disabled button, so the click checks the listener's own
        // lock test and its dialog.
        assertTrue(installer.tryLock());
        try {
            resume(controller);
            assertFalse(activity.findViewById(R.id.play_button).isEnabled());
            assertEquals("A patch operation is still running. Wait until it finishes.", text(activity, R.id.status_text));
            activity.findViewById(R.id.play_button).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(texts(ShadowDialog.getLatestDialog()).contains(
                    "A patch operation is still running. Wait until it finishes."));
        } finally {
            // Unlocking in finally keeps a failed assert from leaving the folder locked for the
            // steps below.
            installer.unlock();
        }
        // No resume comes after unlocking, so this click starts the game because the listener
        // checks the lock at click time.
        activity.findViewById(R.id.play_button).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoLaunchOnceAndRelaunchExtrasAppliedOnce() throws Exception {
        File good = gameFolder(tmp.newFolder("good"), "XEX2");
        prefs.edit().putString("gameDirectory", good.getPath()).commit();
        ActivityController<MainActivity> controller = controller(new Intent());
        MainActivity activity = controller.get();
        // autoLaunch is not set, so it falls back to launching; with a passing game folder, setup
        // starts GameActivity on its own.
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        resume(controller);
        assertNull("auto-launch runs once per activity", shadowOf(activity).getNextStartedActivity());

        // The relaunch from the in-game graphics dialog waits for the old game process, then launches.
        gameRunning(app, true);
        Intent relaunch = new Intent(app, MainActivity.class).putExtra("pes17.relaunch", true)
                .putExtra("gfx_scene", 70).putExtra("gfx_scale", 9).putExtra("gfx_fsr", true)
                .putExtra("gfx_fps", 30).putExtra("gfx_preset", "LOW");
        settled(() -> controller.pause().newIntent(relaunch).resume());
        assertNull(shadowOf(activity).getNextStartedActivity());
        gameRunning(app, false);
        // After the game stops, 150 ms of main looper time lets the waiting relaunch run its next
        // check and start the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(70, prefs.getInt("sceneScale", -1));
        assertEquals(30, prefs.getInt("fpsLimit", -1));
        // gfx_scale 9 is stored as renderScale 3, so this extra is converted rather than copied;
        // the other extras are stored as given.
        assertEquals(3, prefs.getInt("renderScale", -1));
        assertTrue(prefs.getBoolean("fsr", false));
        assertEquals("LOW", prefs.getString("performancePreset", ""));
        // Removing the relaunch extra marks the intent as consumed, so delivering it again must
        // not re-apply settings or launch.
        assertFalse(activity.getIntent().hasExtra("pes17.relaunch"));

        // The consumed intent, seen again, changes nothing and launches nothing.
        prefs.edit().putInt("sceneScale", 60).commit();
        settled(() -> controller.pause().newIntent(activity.getIntent()).resume());
        assertEquals(60, prefs.getInt("sceneScale", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The switch stores autoLaunch; switched off, a new launcher start does not launch.
        ((androidx.appcompat.widget.SwitchCompat) activity.findViewById(R.id.direct_launch_switch)).setChecked(false);
        assertFalse(prefs.getBoolean("autoLaunch", true));
        // A new launcher start reads autoLaunch as false and launches nothing.
        assertNull(shadowOf(start(new Intent())).getNextStartedActivity());
    }

    @Test
    public void menuButtonsOpenTheirScreensAndQuitEnds() {
        MainActivity activity = start(new Intent());
        // The three arrays are matched by index: each button's click must start that screen, show
        // that title and turn that button red.
        int[] buttons = {R.id.patches_button, R.id.options_button, R.id.game_info_button};
        Class<?>[] screens = {PatchesActivity.class, DriverActivity.class, SettingsActivity.class};
        String[] titles = {"Patches", "GPU driver", "Settings"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertEquals(titles[i], text(activity, R.id.detail_title));
            assertEquals(activity.getColor(R.color.app_red), ((Button) activity.findViewById(buttons[i])).getCurrentTextColor());
        }
        // Only the clicked menu button is red; Play was never clicked and keeps another color.
        assertTrue(((Button) activity.findViewById(R.id.play_button)).getCurrentTextColor() != activity.getColor(R.color.app_red));
        activity.findViewById(R.id.quit_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logViewerSummarisesAndSendLogShowsRawLogs() throws Exception {
        // Only lines after the "===== new run" marker feed the summary. Its two [E] lines and one
        // [w] line give "2 errors, 1 warnings", and the [E] line before the marker is not counted.
        write(new File(app.getFilesDir(), "game.log"), "old [E] before the run\n"
                + "===== new run 2026\n"
                + "10:00:01 [E] texture 0x1f00 missing\n"
                + "10:00:02 [E] texture 0x2a00 missing\n"
                + "10:00:03 [w] slow frame\n"
                + "10:00:04 [i] menu open\n"
                + "10:00:05 [i] upload 0x10 " + "x".repeat(200) + "\n"
                + "10:00:06 [i] upload 0x20 " + "x".repeat(200) + "\n");
        MainActivity activity = start(new Intent());
        activity.findViewById(R.id.about_button).performClick();
        AlertDialog viewer = (AlertDialog) ShadowDialog.getLatestDialog();
        String summary = String.join("\n", texts(viewer));
        assertTrue(summary, summary.contains("2 errors, 1 warnings"));
        assertTrue(summary, summary.contains("texture 0x1f00 missing  ×2"));
        // Long lines that differ only in hex values collapse as well.
        assertTrue(summary, summary.contains("upload 0x10 " + "x".repeat(172) + "...  ×2"));
        assertFalse(summary, summary.contains("before the run"));
        assertTrue(summary, summary.contains("stand-in runtime (no renderer)"));

        // The negative button shows the raw logs, with game.log in full, including lines before
        // the marker, then this session's own log.
        click(viewer, AlertDialog.BUTTON_NEGATIVE);
        String raw = String.join("\n", texts(ShadowDialog.getLatestDialog()));
        assertTrue(raw, raw.contains("===== game.log =====\nold [E] before the run"));
        assertTrue(raw, raw.contains("===== this session =====\n"));
        assertTrue(raw, raw.contains("init: files " + activity.getFilesDir().getAbsolutePath()));

        // Email runs the export with the typed note; the button waits until it ends.
        Button email = viewer.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The email button stays disabled while the export runs and is enabled again once
        // updateRequested is false.
        email.performClick();
        assertFalse(email.isEnabled());
        waitFor(() -> !activity.updateRequested); // the export ends
        assertTrue(email.isEnabled());
    }

    private MainActivity start(Intent intent) {
        // Returns the activity after a settled setup; the controller is dropped, so later
        // pause/resume needs controller() instead.
        return controller(intent).get();
    }

    private ActivityController<MainActivity> controller(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        settled(controller::setup);
        return controller;
    }

    private static void resume(ActivityController<MainActivity> controller) {
        // Pausing and resuming makes the launcher re-read preferences and files, and it restarts
        // the recovery threads that settled waits for.
        settled(() -> controller.pause().resume());
    }

    /**
     * Runs a launcher step while the recovery threads that start and resume begin wait, then lets them finish:
     * a recovery holds the patch lock for a moment, and the status read next to it would see a busy game folder.
     */
    private static void settled(Runnable step) {
        // Recovery threads started by the step block on this lock until idle() has run the step's
        // main-looper work, so the status is computed before any recovery takes the patch lock.
        synchronized (GameSupport.recoveryLock) {
            step.run();
            idle();
        }
        // Called after the lock is released, so the waiting recovery threads can run and finish
        // before the test continues.
        TestHost.awaitStartupRecovery();
    }

    /** A sparse disc image just over the scanner's 500 MB floor. */
    private static File iso(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength extends the file without writing data, so the 500,000,001-byte image costs
            // little disk; one byte over the 500 MB floor makes the scanner list it.
            out.setLength(500_000_001L);
        }
        return file;
    }

    private static List<String> texts(Dialog dialog) {
        // Fails here when no dialog was shown, instead of with a NullPointerException below.
        assertNotNull(dialog);
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Buttons are TextViews too, so button labels end up in the list; hidden views are
        // skipped, but a visible child inside a hidden parent is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so texts come out in layout order, which the tests rely
            // on when joining them.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
