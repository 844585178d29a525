/*
 * Drives the Patches screen under Robolectric against a real game folder built in a temporary
 * directory, and checks its labels, badges, backup rows and the files each confirmed job leaves on
 * disk. Every test starts from gameRoot(), which clears the static snapshot and game-folder caches
 * and lays out a live patch, an edit save and a system save. start() then waits for the activity's
 * background load to fill its state. Jobs are confirmed through press(), which clicks the positive
 * button, waits until patchRunning drops and clears the snapshot cache so the next load reads the
 * disk again.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.confirm;
import static com.teltevo.recomp.TestHost.gameRunning;
import static com.teltevo.recomp.TestHost.read;
import static com.teltevo.recomp.TestHost.text;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import app.archive.PatchFixtures;
import app.archive.SnapshotLoader;
import app.format.PatchSupport;
import app.ui2.GameSupport;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Patches screen on a game folder the test builds and stores as the game directory. */
@RunWith(RobolectricTestRunner.class)
public class PatchesJobsTest {
    /**
     * A fresh folder for each test, deleted afterwards, so files written by one test never reach
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The game root that TestHost.gameRoot stores as the game directory; every slot, backup, state
     * and journal path below is relative to it.
     */
    private File root;
    /**
     * Set only by start(); it stays null in a test that never opens the screen, which is why
     * close() checks for null.
     */
    private ActivityController<PatchesActivity> controller;

    /** The game root: game/default.xex, dlc/SYSTEM00000000, saves/EDIT00000000, saves/SYSTEM00000000. */
    @Before
    public void gameRoot() throws Exception {
        Application app = TestHost.prepare();
        // Both caches are static, so a value left by an earlier test would point the screen at
        // another folder or at stale data.
        SnapshotLoader.cachedSnapshot = null;
        GameSupport.cachedGameFolder = null;
        root = TestHost.gameRoot(app, tmp.newFolder("root"));
        // The live patch slot gets one complete pack, the edit slot a save plus a data.inf whose
        // text before the trailing NUL is what the screen shows as the edit name, and the system
        // slot a 64-byte save of zeros.
        patchFolder(new File(root, "dlc/SYSTEM00000000"), "live_a.cpk");
        write(new File(root, "saves/EDIT00000000/data.bin"), PatchFixtures.saveData(80, 0));
        write(new File(root, "saves/EDIT00000000/data.inf"), "Winter Edit\0");
        write(new File(root, "saves/SYSTEM00000000/data.bin"), new byte[64]);
    }

    @After
    public void close() {
        if (controller != null) {
            // Runs the activity down through pause, stop and destroy so its background work and
            // views don't outlive the test.
            controller.pause().stop().destroy();
        }
        // Cleared again because the screen's own loads fill this cache while a test runs.
        SnapshotLoader.cachedSnapshot = null;
    }

    /** A complete patch folder: one CPK and a DpFileList.bin that lists it. */
    private static void patchFolder(File dir, String cpk) throws Exception {
        write(new File(dir, cpk), PatchFixtures.cpk(64, 0));
        // The list names exactly the CPK just written. The incomplete-pack test shows that a list
        // naming a CPK that is absent makes the badge read INCOMPLETE.
        write(new File(dir, "DpFileList.bin"), PatchFixtures.dpFileList(new String[] {cpk}, new int[] {100}));
    }

    private File backup(String slot, String stamp) {
        // A backup generation lives at patch-backups/<slot>/<stamp>. The restore test shows that
        // the stamp sorting last is the one taken as newest.
        return new File(root, "patch-backups/" + slot + "/" + stamp);
    }

    private PatchesActivity start() {
        controller = TestHost.controller(PatchesActivity.class, null);
        controller.setup();
        PatchesActivity activity = controller.get();
        // The load runs off the main thread. A non-null root means a game folder was found; the
        // missing-game test waits for the opposite.
        waitFor(() -> activity.state != null && activity.state.root != null);
        return activity;
    }

    /** Runs the confirmed file job (patch-files thread) and waits until the screen shows its outcome. */
    private static void press(PatchesActivity activity, AlertDialog dialog) {
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The job runs on its own thread, so the wait goes on until the activity clears its
        // running flag instead of assuming the click finished the work.
        waitFor(() -> !activity.patchRunning);
        // Dropped so that the reload the screen does after the job reads the changed files and not
        // the cached snapshot.
        SnapshotLoader.cachedSnapshot = null;
    }

    @Test
    public void overviewShowsInstalledPatchEditAndBackups() throws Exception {
        // With one patch backup present, the patch restore button is enabled and the patch row of
        // the backups group is shown.
        patchFolder(backup("patch", "20240101-0000"), "old_a.cpk");
        // What the installer recorded: the patch's name and files, the system save it wrote.
        String systemSha = PatchSupport.sha256Hex(new File(root, "saves/SYSTEM00000000/data.bin"));
        // The manifest entry matches the live CPK, so the badge reads READY. The next test changes
        // only the number after the colon and gets INCOMPLETE.
        write(new File(root, "patch-state.properties"), "patch.name=Spring Patch\npatch.source=ZIP\n"
                + "patch.manifest=live_a.cpk:64\nsystem.dataSha256=" + systemSha + "\n");
        PatchesActivity activity = start();

        // The status line covers both slots, because patch and edit data are both present.
        assertEquals("Patch and edit data installed", text(activity, R.id.patches_status));
        assertEquals("Game data: " + new File(root, "game").getAbsolutePath(), text(activity, R.id.patches_game));
        assertEquals("System save: updated", text(activity, R.id.patches_system));
        // The folder picker is hidden because a game folder was detected.
        assertEquals(View.GONE, activity.findViewById(R.id.patches_select_folder).getVisibility());
        assertEquals("READY", text(activity, R.id.patches_patch_badge));
        assertEquals("Spring Patch", text(activity, R.id.patches_patch_name));
        assertTrue(text(activity, R.id.patches_patch_meta).startsWith("ZIP · "));
        assertTrue(text(activity, R.id.patches_patch_stats).startsWith("1 CPK files · "));
        assertTrue(text(activity, R.id.patches_patch_stats).endsWith(" · 1 entries"));
        assertEquals("Replace patch", text(activity, R.id.patches_patch_replace));
        assertEquals("Winter Edit", text(activity, R.id.patches_edit_name));
        assertTrue(text(activity, R.id.patches_edit_stats).startsWith("Version 14 · 10,502 players · 401 teams · "));
        assertTrue(activity.findViewById(R.id.patches_patch_restore).isEnabled());
        // No generation exists under patch-backups/edit, so edit restore stays disabled and its
        // backup row stays hidden.
        assertFalse(activity.findViewById(R.id.patches_edit_restore).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patches_restore_patch_group).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.patches_restore_edit_group).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.patches_restore_none).getVisibility());
        // The patch backup row is labelled as the previous patch along with when it was modified.
        assertTrue(text(activity, R.id.patches_restore_patch_name).startsWith("Previous patch · modified "));
    }

    @Test
    public void overviewMarksIncompleteOrChangedPatchAndMissingGameData() throws Exception {
        // The list names a CPK that is not there: the pack is incomplete.
        write(new File(root, "dlc/SYSTEM00000000/DpFileList.bin"),
                PatchFixtures.dpFileList(new String[] {"live_a.cpk", "gone.cpk"}, new int[] {100, 99}));
        PatchesActivity activity = start();
        // The list names gone.cpk, which is not on disk, so the pack is marked incomplete and its
        // warning view is shown.
        assertEquals("INCOMPLETE", text(activity, R.id.patches_patch_badge));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patches_patch_incomplete).getVisibility());

        // Complete again, but its CPK differs from what the installer recorded.
        patchFolder(new File(root, "dlc/SYSTEM00000000"), "live_a.cpk");
        // patchFolder has just rewritten the list to name only live_a.cpk, so the pack is
        // complete. The recorded manifest entry now differs from that CPK, which keeps the badge
        // at INCOMPLETE.
        write(new File(root, "patch-state.properties"), "patch.name=Spring Patch\npatch.manifest=live_a.cpk:99\n");
        activity.refreshList();
        // The wait is keyed on the patch name, because the badge reads INCOMPLETE both before and
        // after the reload, so it could not show that the reload happened.
        waitFor(() -> "Spring Patch".equals(activity.state.patch.name));
        assertEquals("INCOMPLETE", text(activity, R.id.patches_patch_badge));

        // Without default.xex no game root is detected, so state.root becomes null and every slot
        // row falls back to its empty text.
        new File(root, "game/default.xex").delete();
        activity.refreshList();
        waitFor(() -> activity.state.root == null);
        assertEquals("No game data", text(activity, R.id.patches_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patches_select_folder).getVisibility());
        assertEquals("No patch", text(activity, R.id.patches_patch_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patches_restore_none).getVisibility());
    }

    @Test
    public void replaceOpensImportWithSlotAndBackupMode() throws Exception {
        PatchesActivity activity = start();
        // With a live patch, Replace first asks what to do with the current one. The menu has
        // three items; the first keeps a backup and is passed on as KEEP.
        activity.findViewById(R.id.patches_patch_replace).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, menu.getListView().getAdapter().getCount());
        assertEquals("Keep a backup of the current one", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatchImportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("patch", next.getStringExtra("patch_import.slot"));
        assertEquals("KEEP", next.getStringExtra("patch_import.backup"));

        // An empty slot skips the menu.
        activity.findViewById(R.id.patches_edit_remove).performClick();
        // Removing the edit data is confirmed with a warning that no backup exists, because
        // patch-backups/edit is empty in this test.
        press(activity, confirm("Reset edit data", "Reset the edit data to the original? There is no backup of the current data."));
        waitFor(() -> activity.state.edited == null);
        // With no edit data installed, Replace skips the menu and starts the import straight away
        // with backup mode NONE.
        activity.findViewById(R.id.patches_edit_replace).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals("edit", next.getStringExtra("patch_import.slot"));
        assertEquals("NONE", next.getStringExtra("patch_import.backup"));
    }

    @Test
    public void removeDeletesThePatchAndKeepsItsBackup() throws Exception {
        // A backup generation exists so the test can check that removing the patch does not touch
        // it.
        patchFolder(backup("patch", "20240101-0000"), "old_a.cpk");
        // A state file that stops loading partway is left as it is, not rewritten with what loaded.
        File state = write(new File(root, "patch-state.properties"), "patch.name=Spring Patch\nbad=\\u00\nedit.name=Winter Edit\n");
        PatchesActivity activity = start();
        activity.findViewById(R.id.patches_patch_remove).performClick();
        press(activity, confirm("Remove patch", "Remove the patch? Its backup is kept and can be restored under Backups."));

        // The whole live patch folder is deleted, not only its CPK.
        assertFalse(new File(root, "dlc/SYSTEM00000000").exists());
        assertTrue(new File(backup("patch", "20240101-0000"), "old_a.cpk").isFile());
        assertEquals("Removed", ShadowToast.getTextOfLatestToast());
        waitFor(() -> activity.state.patch == null);
        assertEquals("No patch", text(activity, R.id.patches_patch_name));
        // With the patch gone, the status line names only the edit data.
        assertEquals("Edit data installed", text(activity, R.id.patches_status));
        assertTrue(read(state).contains("edit.name=Winter Edit"));
    }

    @Test
    public void restorePutsTheNewestBackupInPlace() throws Exception {
        patchFolder(backup("patch", "20230101-0000"), "older.cpk");
        // There are two generations. The asserts below show that old_a.cpk, under the stamp that
        // sorts last, is the one put in place.
        patchFolder(backup("patch", "20240101-0000"), "old_a.cpk");
        PatchesActivity activity = start();
        activity.findViewById(R.id.patches_patch_restore).performClick();
        // The confirm text contains the chosen backup's formatted total size, so the size is read
        // from state before the job runs.
        String size = PatchSupport.formatBytes(activity.state.patchBackup.getTotalBytes());
        press(activity, confirm("Restore backup", "Restore the saved copy (" + size + ")?"));

        File live = new File(root, "dlc/SYSTEM00000000");
        assertTrue(new File(live, "old_a.cpk").isFile());
        assertFalse(new File(live, "live_a.cpk").exists());
        // Restoring uses up the slot's backups, so the whole patch-backups/patch folder is gone.
        // The job also leaves no journal file behind.
        assertFalse(new File(root, "patch-backups/patch").exists());
        assertFalse(new File(root, "patch-journal.properties").exists());
        waitFor(() -> activity.state.patchBackup == null);
        assertFalse(activity.findViewById(R.id.patches_patch_restore).isEnabled());
    }

    @Test
    public void deleteBackupRemovesTheSlotBackups() throws Exception {
        patchFolder(backup("patch", "20240101-0000"), "old_a.cpk");
        PatchesActivity activity = start();
        // Read before the delete, because afterwards state.patchBackup is null.
        String name = activity.state.patchBackup.getDescription();
        activity.findViewById(R.id.patches_restore_delete).performClick();
        // Dismissing the first prompt must leave the backup in place. The same prompt is then
        // reached through the patch row of the backups group and confirmed.
        confirm("Delete patch backup", "Delete the patch backup " + name + "?").dismiss();
        activity.findViewById(R.id.patches_restore_patch).performClick();
        press(activity, confirm("Delete patch backup", "Delete the patch backup " + name + "?"));

        assertFalse(new File(root, "patch-backups/patch").exists());
        // Deleting a backup never touches the live patch.
        assertTrue(new File(root, "dlc/SYSTEM00000000/live_a.cpk").isFile());
        waitFor(() -> activity.state.patchBackup == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patches_restore_none).getVisibility());
    }

    @Test
    public void slotActionsRefuseWithoutBackupOrWhileTheGameRuns() throws Exception {
        PatchesActivity activity = start();
        // No backup: restore and delete say so instead of asking.
        activity.findViewById(R.id.patches_restore_edit).performClick();
        // No backup exists in either slot here, so both the edit row and a direct
        // confirmRestore("patch") show the same notice instead of a confirm dialog.
        confirm(null, "There is no backup to restore.");
        activity.confirmRestore("patch");
        confirm(null, "There is no backup to restore.");

        // Once the game process counts as running, each patch action answers with the refusal
        // text.
        gameRunning(activity, true);
        for (int id : new int[] {R.id.patches_patch_replace, R.id.patches_patch_remove, R.id.patches_patch_restore}) {
            // Each button is enabled first so the click reaches the refusal check whatever enabled
            // state the screen gave it.
            activity.findViewById(id).setEnabled(true);
            activity.findViewById(id).performClick();
            confirm(null, "A backup or restore is still running.");
        }
        // The refusals must have no effect: no import screen was started and the live CPK is still
        // in place.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(new File(root, "dlc/SYSTEM00000000/live_a.cpk").isFile());
    }
}
