/*
 * Drives PatchImportActivity under Robolectric through its steps: picking a zip or folder, the
 * background scan, the summary with its install switches and space estimate, starting and binding
 * PatchInstallService, and the result screen. Each test gets a fresh game root from TestHost with
 * a save file and storage access granted. The static service fields running and activeState are
 * reset before and after each test, so one test's install state cannot carry into the next. Result
 * records and journals are written straight into the game root to check how a recreated screen
 * resolves an install it is no longer watching.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.confirm;
import static com.teltevo.recomp.TestHost.message;
import static com.teltevo.recomp.TestHost.text;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static com.teltevo.recomp.TestHost.writeFolder;
import static com.teltevo.recomp.TestHost.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import app.archive.PatchFixtures;
import app.install.BackupAction;
import app.install.InstallPhase;
import app.install.InstallProgress;
import app.install.Success;
import app.ui2.GameSupport;
import app.ui2.InstallState;
import app.ui2.InstallStep;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The PatchImport screen: pick a zip, scan, summary, install start and result resolution. */
@RunWith(RobolectricTestRunner.class)
public class PatchImportJobsTest {
    /**
     * Holds the game root, the zips and the picked folders. JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File root;
    /**
     * Set by start and cleared by close. Tests that open several screens call close in between, so
     * this always refers to the latest screen.
     */
    private ActivityController<PatchImportActivity> controller;

    @Before
    public void gameRoot() throws Exception {
        app = TestHost.prepare();
        // Cleared so GameSupport looks the game folder up again in this test's root instead of
        // reusing one from an earlier test.
        GameSupport.cachedGameFolder = null;
        // Static service state outlives a test in the same JVM. A running flag left true would
        // make the screen open on the install step.
        PatchInstallService.running = false;
        PatchInstallService.activeState = null;
        // All-files access granted, as the user does in the system settings.
        TestHost.storageAccess(app, true);
        root = TestHost.gameRoot(app, tmp.newFolder("root"));
        write(new File(root, "saves/SYSTEM00000000/data.bin"), new byte[64]);
    }

    @After
    public void close() {
        // Takes the activity through the rest of its lifecycle so its service connection ends. The
        // null check lets close run both inside a test and again from JUnit.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        PatchInstallService.running = false;
        PatchInstallService.activeState = null;
    }

    /**
     * Passing a saved bundle creates the screen as it would be after a recreation. This is how the
     * pending-install tests hand it a start time.
     */
    private PatchImportActivity start(Intent intent, Bundle saved) {
        controller = TestHost.controller(PatchImportActivity.class, intent);
        if (saved == null) {
            controller.setup();
        } else {
            controller.setup(saved);
        }
        return controller.get();
    }

    /**
     * The slot and backup extras set the focus of the summary. The backup name comes back as
     * patch_install.policy in the start intent, as installStartsTheServiceAndBindsToIt checks with
     * KEEP.
     */
    private Intent forSlot(String slot, String backup) {
        return new Intent(app, PatchImportActivity.class).putExtra("patch_import.slot", slot)
                .putExtra("patch_import.backup", backup);
    }

    private static boolean shown(Activity activity, int id) {
        // Throws NullPointerException if the id is missing from the layout, so a missing view
        // fails the test instead of reading as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The user taps "archive", the document picker returns the zip, the password prompt is skipped. */
    private static void pickArchive(PatchImportActivity activity, File zip) {
        activity.findViewById(R.id.pick_archive).performClick();
        // Robolectric records the picker launch instead of showing a system UI, and the test
        // answers it directly with a file Uri.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The password prompt names the picked zip. The neutral button closes it without a
        // password, which is why the start intent later has no password extra.
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(password).endsWith(zip.getName()));
        click(password, AlertDialog.BUTTON_NEUTRAL);
        // The scan runs off the main thread. This returns once the step leaves SCANNING, whether
        // it moves to the summary or to a result.
        waitFor(() -> activity.currentStep != InstallStep.SCANNING);
    }

    private PatchImportActivity summaryOf(Map<String, byte[]> patch) throws Exception {
        // The zip is always named spring-patch.zip, and the source and name assertions depend on
        // that.
        File zip = write(new File(tmp.newFolder(), "spring-patch.zip"), zip(patch));
        PatchImportActivity activity = start(forSlot("patch", "KEEP"), null);
        assertTrue(shown(activity, R.id.step_pick));
        pickArchive(activity, zip);
        return activity;
    }

    @Test
    public void pickedZipIsScannedIntoTheSummaryWithOptionsAndSpace() throws Exception {
        // The summary texts below come from this fixture. The system switch is off and disabled
        // here, while in systemSaveNeedsConfirmationBeforeInstall an added system save enables it.
        PatchImportActivity activity = summaryOf(PatchFixtures.patch(3));

        assertTrue(shown(activity, R.id.step_summary));
        assertEquals("spring-patch.zip (ZIP)", text(activity, R.id.summary_source));
        assertEquals("Patch: keep a backup, then install", text(activity, R.id.summary_focus));
        assertEquals("1 items skipped", text(activity, R.id.summary_skipped));
        SwitchCompat patch = activity.findViewById(R.id.install_patch_switch);
        SwitchCompat edit = activity.findViewById(R.id.install_edit_switch);
        SwitchCompat system = activity.findViewById(R.id.install_system_switch);
        assertTrue(patch.isChecked() && patch.isEnabled());
        assertEquals("Patch: 2 CPK files, 0.00 GB", patch.getText().toString());
        assertTrue(edit.isChecked() && edit.isEnabled());
        assertEquals("Edit data: 10,502 players, 401 teams", edit.getText().toString());
        assertFalse(system.isChecked() || system.isEnabled());
        assertFalse(shown(activity, R.id.advanced_panel));
        // Only the prefixes are checked, because the numbers depend on fixture sizes and on free
        // space.
        assertTrue(text(activity, R.id.peak_value).startsWith("Space needed at peak: "));
        assertTrue(text(activity, R.id.peak_breakdown).startsWith("Staging "));
        assertFalse(shown(activity, R.id.low_space));
        assertTrue(activity.findViewById(R.id.install_button).isEnabled());

        // Nothing selected: install is off and the breakdown says why.
        patch.setChecked(false);
        edit.setChecked(false);
        assertFalse(activity.findViewById(R.id.install_button).isEnabled());
        assertEquals(activity.getString(R.string.patch_nothing_selected), text(activity, R.id.peak_breakdown));
    }

    /**
     * Three refusals, each on a fresh screen. close() ends the previous activity before the next
     * one starts.
     */
    @Test
    public void scanRefusalsShowTheirResult() throws Exception {
        // A zip with nothing of this title.
        PatchImportActivity activity = summaryOf(Collections.singletonMap("readme.txt",
                "just text".getBytes(StandardCharsets.UTF_8)));
        assertTrue(shown(activity, R.id.step_result));
        assertEquals("Wrong game", text(activity, R.id.result_title));
        assertEquals("INVALID", text(activity, R.id.result_badge));
        assertTrue(text(activity, R.id.result_detail).contains("no content under title 4A3007D3"));
        close();

        // CPKs without a DpFileList.
        Map<String, byte[]> patch = PatchFixtures.patch(4);
        // Removing only the list entry keeps the CPKs, so the scan gets far enough to report the
        // missing DpFileList.
        patch.remove(PatchFixtures.DIR + "00000002/dplist");
        activity = summaryOf(patch);
        assertEquals("No DpFileList", text(activity, R.id.result_title));
        close();

        // Without a game folder no scan starts.
        app.getSharedPreferences("pes17", 0).edit().putString("gameDirectory", "").commit();
        activity = start(forSlot("edit", "NONE"), null);
        activity.findViewById(R.id.pick_folder).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tmp.newFolder("patch-folder"))));
        assertTrue(shown(activity, R.id.step_result));
        assertEquals(activity.getString(R.string.patch_result_failed_fmt, activity.getString(R.string.no_game_folder)),
                text(activity, R.id.result_body));
    }

    /** The install service that a bind from the screen connects to. */
    private PatchInstallService boundService() {
        // A real service instance. Registering its binder makes the activity's bindService connect
        // to this same object, so the test can inspect its listeners.
        PatchInstallService service = Robolectric.buildService(PatchInstallService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PatchInstallService.class),
                service.onBind(null));
        return service;
    }

    @Test
    public void installStartsTheServiceAndBindsToIt() throws Exception {
        PatchInstallService service = boundService();
        PatchImportActivity activity = summaryOf(PatchFixtures.patch(5));
        // The edit switch starts checked, so this tap turns it off and only the patch slot is
        // requested.
        activity.findViewById(R.id.install_edit_switch).performClick();
        activity.findViewById(R.id.install_button).performClick();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PatchInstallService.class.getName(), start.getComponent().getClassName());
        assertEquals("patch_install.start", start.getAction());
        assertEquals("ARCHIVE", start.getStringExtra("patch_source.kind"));
        assertEquals("spring-patch.zip", start.getStringExtra("patch_source.name"));
        // The Uri from the picker reaches the service unchanged.
        assertTrue(((Uri) start.getParcelableExtra("patch_source.uri")).getPath().endsWith("/spring-patch.zip"));
        assertFalse(start.hasExtra("patch_source.password"));
        assertTrue(start.getBooleanExtra("patch_install.patch", false));
        assertFalse(start.getBooleanExtra("patch_install.edit", true));
        assertFalse(start.getBooleanExtra("patch_install.system", true));
        assertEquals("KEEP", start.getStringExtra("patch_install.policy"));

        assertTrue(shown(activity, R.id.step_install));
        // startedAt is stamped when the install starts. Later tests use it for the start wait and
        // to tell this install's result record from older ones.
        assertTrue(activity.startedAt > 0);
        waitFor(() -> activity.serviceConnected);
        // The screen gets updates through a listener registered on the bound service.
        assertTrue(service.listeners.contains(activity.serviceListener));
        assertEquals("Preparing", text(activity, R.id.install_text));
    }

    @Test
    public void liveProgressEndsTheStartWaitOnceTheServiceStops() throws Exception {
        PatchInstallService service = boundService();
        PatchImportActivity activity = summaryOf(PatchFixtures.patch(8));
        activity.findViewById(R.id.install_button).performClick();
        waitFor(() -> activity.serviceConnected);
        // A progress-only state with no outcome, like the ones the service publishes while it
        // works.
        service.publish(new InstallState(new InstallProgress(InstallPhase.SCANNING, 0, "", 0, 0), null, true));
        TestHost.idle();

        // The service stops without an outcome; its record on disk decides, well inside the 12 s start wait.
        PatchInstallService.running = false;
        PatchInstallService.activeState = null;
        resultFile("FAILED", "disk full", System.currentTimeMillis());
        // Cycling the screen through stop and resume makes it look at the service again. It finds
        // running false and falls back to the record.
        controller.pause().stop().start().resume();
        waitFor(() -> shown(activity, R.id.step_result));
        // Shows that the result came from the record and not from the 12 s start wait expiring.
        assertTrue(System.currentTimeMillis() < activity.startedAt + 12000);
        assertEquals("Failed", text(activity, R.id.result_title));
    }

    @Test
    public void systemSaveNeedsConfirmationBeforeInstall() throws Exception {
        Map<String, byte[]> patch = PatchFixtures.patch(6);
        // Adding a system save package to the fixture makes the system option available.
        patch.put(PatchFixtures.DIR + "00000001/SYSTEM00000000",
                PatchFixtures.savePackage(PatchFixtures.saveData(300, 9)));
        PatchImportActivity activity = summaryOf(patch);
        // The system switch sits in the advanced panel, which stays hidden until it is toggled.
        activity.findViewById(R.id.advanced_toggle).performClick();
        assertTrue(shown(activity, R.id.advanced_panel));
        SwitchCompat system = activity.findViewById(R.id.install_system_switch);
        assertTrue(system.isEnabled());
        system.setChecked(true);
        assertTrue(shown(activity, R.id.system_warning));

        activity.findViewById(R.id.install_button).performClick();
        AlertDialog dialog = confirm("Replace system save?", null);
        // Declining unchecks the system switch, starts no service and leaves the summary showing.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(system.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shown(activity, R.id.step_summary));
    }

    /**
     * Writes the record the service leaves in the game root. updatedAt is compared with the
     * screen's own start time. ISO-8859-1 matches the encoding Properties.load uses for byte
     * streams.
     */
    private void resultFile(String state, String message, long updatedAt) throws Exception {
        write(new File(root, "patch-install-result.properties"), ("version=1\nstate=" + state
                + "\nphase=DONE\nmessage=" + message + "\nslots=patch\ninstall.id=abc\ninstall.updatedAt=" + updatedAt
                + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The saved state of a screen that had started an install: the pending flag and its start
     * time.
     */
    private static Bundle pending(long startedAt) {
        Bundle saved = new Bundle();
        saved.putBoolean("patch_import.pending_install", true);
        saved.putLong("patch_import.started_at", startedAt);
        return saved;
    }

    @Test
    public void recreatedScreenResolvesTheInstallFromItsResultFile() throws Exception {
        // The start is 20 s ago and the record 5 s after it, so the record is newer and counts as
        // this install's outcome. No service is running, so the screen reads the record as soon as
        // it is created.
        long startedAt = System.currentTimeMillis() - 20000;
        resultFile("FAILED", "disk full", startedAt + 5000);
        PatchImportActivity activity = start(forSlot("patch", "KEEP"), pending(startedAt));
        assertEquals(startedAt, activity.startedAt);
        waitFor(() -> shown(activity, R.id.step_result));
        assertEquals("Failed", text(activity, R.id.result_title));
        assertEquals("The operation failed: disk full", text(activity, R.id.result_body));

        // The saved state carries the same start over a recreation.
        Bundle out = new Bundle();
        // Called directly to read back what a recreation would carry.
        activity.onSaveInstanceState(out);
        assertEquals(startedAt, out.getLong("patch_import.started_at"));
    }

    @Test
    public void resolveIgnoresOlderRecordsAndReportsAnOpenJournal() throws Exception {
        long startedAt = System.currentTimeMillis() - 20000;
        // A record from an earlier run, and nothing else: a notification launch moves on to Patches.
        resultFile("SUCCESS", "", startedAt - 60000);
        PatchImportActivity activity = start(forSlot("patch", "KEEP").putExtra("patch_import.from_notification", true),
                pending(startedAt));
        // The screen finishes once there is nothing to resolve, and its next started activity is
        // checked.
        waitFor(activity::isFinishing);
        assertEquals(PatchesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        close();

        // A journal left behind means the install was interrupted; "back" returns to picking.
        write(new File(root, "patch-journal.properties"), "phase=SWAPPING\n".getBytes(StandardCharsets.ISO_8859_1));
        PatchImportActivity again = start(forSlot("patch", "KEEP"), pending(startedAt));
        waitFor(() -> shown(again, R.id.step_result));
        assertEquals("Install interrupted", text(again, R.id.result_title));
        assertEquals("INTERRUPTED", text(again, R.id.result_badge));
        // Done on an interrupted result goes back to the pick step instead of closing the screen.
        again.findViewById(R.id.result_done).performClick();
        assertTrue(shown(again, R.id.step_pick));
    }

    @Test
    public void recreatedScreenReattachesToTheRunningInstall() throws Exception {
        // A current state plus the running flag make the screen rebind to the service instead of
        // resolving from disk.
        PatchInstallService service = boundService();
        service.currentState = new InstallState(new InstallProgress(InstallPhase.STAGING, 45, "dlc/dt80_low.cpk", 0, 0),
                null, true);
        PatchInstallService.running = true;
        PatchImportActivity activity = start(forSlot("patch", "KEEP"), pending(System.currentTimeMillis()));
        waitFor(() -> activity.serviceConnected);
        assertTrue(shown(activity, R.id.step_install));
        // Only the last path segment is shown; the dlc/ folder is dropped.
        assertEquals("dt80_low.cpk", text(activity, R.id.install_file));
        String staging = text(activity, R.id.install_text);
        assertEquals("Staging 45%", staging);

        // After recreation the service must hold exactly one listener, the new activity's. The old
        // one must be gone, or a destroyed screen would still get updates.
        controller.recreate();
        PatchImportActivity again = controller.get();
        waitFor(() -> again.serviceConnected);
        assertEquals(Collections.singletonList(again.serviceListener), service.listeners);
        assertEquals(staging, text(again, R.id.install_text));

        // The service finishes: the screen shows the outcome it publishes.
        PatchInstallService.running = false;
        // The outcome reaches the recreated screen through its listener.
        service.publish(new InstallState(null, new Success(Collections.emptyList(), 0L, BackupAction.KEEP), false));
        waitFor(() -> shown(again, R.id.step_result));
        assertEquals("Installed", text(again, R.id.result_title));
        assertEquals("INSTALLED", text(again, R.id.result_badge));
    }

    @Test
    public void cancelAsksThenSendsTheCancelAction() throws Exception {
        // With running already true, the screen opens straight on the install step and binds in
        // onCreate.
        PatchInstallService.running = true;
        PatchImportActivity activity = start(forSlot("patch", "KEEP"), null);
        assertTrue(shown(activity, R.id.step_install));
        activity.findViewById(R.id.install_cancel).performClick();
        AlertDialog dialog = confirm("Stop install?",
                "Stop the install? Files already replaced are restored from the backup.");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent cancel = shadowOf(app).getNextStartedService();
        while (cancel.getAction() == null) { // the bind of onCreate is recorded first
            cancel = shadowOf(app).getNextStartedService();
        }
        assertEquals("patch_install.cancel", cancel.getAction());
        assertEquals(PatchInstallService.class.getName(), cancel.getComponent().getClassName());
        // The text changes at once, before the service has reacted.
        assertEquals("Stopping…", text(activity, R.id.install_text));
    }

    @Test
    public void pickedFolderIsScannedIntoTheSummary() throws Exception {
        File folder = writeFolder(tmp.newFolder("Spring"), PatchFixtures.patch(7));
        PatchImportActivity activity = start(forSlot("edit", "FREE_OLD"), null);
        // A folder source has no password step, so the scan starts straight from the pick result.
        activity.findViewById(R.id.pick_folder).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        waitFor(() -> activity.currentStep == InstallStep.SUMMARY);
        assertTrue(text(activity, R.id.summary_source).endsWith("(FOLDER)"));
        assertEquals("Edit data: back up and free the old files first", text(activity, R.id.summary_focus));
        assertTrue(activity.findViewById(R.id.install_button).isEnabled());
    }
}
