/*
 * Runs PatchInstallService with the start intent GameSupport.startInstall builds. The game root's
 * live slot dlc/SYSTEM00000000 starts with a single old.cpk. After each start the test waits until
 * the worker clears workingFlag and the result file exists, then idles the main looper so posted
 * work such as activeState and the final notification lands. The tests check the phase order, the
 * swapped-in files, the backup generations under patch-backups/patch for each BackupMode, and the
 * removal of staging and journal. They also check that cancel, failed verification and a missing
 * source or game folder leave the live slot as it was.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.gameRoot;
import static com.teltevo.recomp.TestHost.idle;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static com.teltevo.recomp.TestHost.writeFolder;
import static com.teltevo.recomp.TestHost.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import app.archive.PatchFixtures;
import app.install.Cancelled;
import app.install.Failed;
import app.install.FailureKind;
import app.install.InstallPhase;
import app.install.Success;
import app.ui2.BackupMode;
import app.ui2.EventLog;
import app.ui2.GameSupport;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The journaled install in PatchInstallService, started with the action and extras of GameSupport.startInstall. */
@RunWith(RobolectricTestRunner.class)
public class PatchInstallServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File root;
    private File live;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
        // Cleared so the game folder is looked up again in this test's root.
        GameSupport.cachedGameFolder = null;
        root = gameRoot(app, tmp.newFolder("games"));
        live = new File(root, "dlc/SYSTEM00000000");
        write(new File(live, "old.cpk"), new byte[]{1, 2, 3});
    }

    /** The intent GameSupport.startInstall sends for a folder (TREE) or a zip (ARCHIVE) source. */
    private Intent start(File source, boolean edit, BackupMode mode) {
        // Only the .zip suffix decides the source kind. A zip goes as a document Uri under
        // patch_source.uri, a folder as a tree Uri under patch_source.tree.
        boolean zip = source.getName().endsWith(".zip");
        return new Intent(app, PatchInstallService.class).setAction("patch_install.start")
                .putExtra("patch_source.kind", zip ? "ARCHIVE" : "TREE")
                .putExtra(zip ? "patch_source.uri" : "patch_source.tree", Uri.fromFile(source))
                .putExtra("patch_source.name", source.getName()).putExtra("patch_install.patch", true)
                .putExtra("patch_install.edit", edit).putExtra("patch_install.system", false)
                .putExtra("patch_install.policy", mode.name());
    }

    /** Waits for the worker to write its result, then runs what it posted to the main thread. */
    private Properties awaitResult(PatchInstallService service) throws Exception {
        File result = new File(root, "patch-install-result.properties");
        // The result file stays in place between installs in one test, so the worker's flag must
        // also be clear before the file is read.
        waitFor(() -> !service.workingFlag && result.isFile());
        // Runs what the worker posted to the main thread, such as the activeState update and the
        // final notification.
        idle();
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(result)) {
            props.load(in);
        }
        return props;
    }

    private Properties install(File source, boolean edit, BackupMode mode) throws Exception {
        ServiceController<PatchInstallService> controller =
                Robolectric.buildService(PatchInstallService.class, start(source, edit, mode)).create();
        // Runs onStartCommand with the intent given to buildService and start id 1.
        controller.startCommand(0, 1);
        return awaitResult(controller.get());
    }

    private String[] generations() {
        // Only directories count as generations, so each .properties sidecar is skipped. list
        // returns null when the backup folder does not exist, which gives an empty array.
        String[] names = new File(root, "patch-backups/patch").list((d, n) -> new File(d, n).isDirectory());
        return names == null ? new String[0] : names;
    }

    @Test
    public void installStagesVerifiesAndSwapsWithABackup() throws Exception {
        Map<String, byte[]> files = PatchFixtures.patch(1);
        File source = writeFolder(tmp.newFolder("Patch"), files);
        ServiceController<PatchInstallService> controller =
                Robolectric.buildService(PatchInstallService.class, start(source, true, BackupMode.KEEP)).create();
        PatchInstallService service = controller.get();
        List<InstallPhase> phases = new ArrayList<>();
        // Records each phase once, in the order first seen, so the assertion checks both the order
        // and that no phase is skipped.
        service.listeners.add(state -> {
            if (state.progress != null && !phases.contains(state.progress.phase)) {
                phases.add(state.progress.phase);
            }
        });
        controller.startCommand(0, 1);
        // The foreground notification is up once the command has run, and its first action is
        // cancel.
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.install_cancel), ongoing.actions[0].title.toString());
        Properties result = awaitResult(service);

        assertEquals(result.toString(), "SUCCESS", result.getProperty("state"));
        assertTrue(PatchInstallService.activeState.outcome instanceof Success);
        assertEquals(List.of(InstallPhase.PREPARING, InstallPhase.SCANNING, InstallPhase.STAGING, InstallPhase.VERIFYING,
                InstallPhase.SWAPPING, InstallPhase.CLEANING, InstallPhase.DONE), phases);
        // the new slot: both CPKs and the list, and the edit save's data.bin
        assertArrayEquals(PatchFixtures.cpk(5000, 1), Files.readAllBytes(new File(live, "dt80_low.cpk").toPath()));
        assertArrayEquals(PatchFixtures.cpk(300, 2), Files.readAllBytes(new File(live, "dt80_high.cpk").toPath()));
        assertTrue(new File(live, "DpFileList.bin").isFile());
        // old.cpk has left the live slot and moved into the backup generation checked below.
        assertFalse(new File(live, "old.cpk").exists());
        assertArrayEquals(PatchFixtures.saveData(200, 1),
                Files.readAllBytes(new File(root, "saves/EDIT00000000/data.bin").toPath()));
        // the old slot kept as a backup generation with its sidecar
        String[] kept = generations();
        assertEquals(1, kept.length);
        assertTrue(new File(root, "patch-backups/patch/" + kept[0] + "/old.cpk").isFile());
        assertTrue(new File(root, "patch-backups/patch/" + kept[0] + ".properties").isFile());
        assertFalse(new File(root, "patch-staging").exists());
        assertFalse(new File(root, "patch-journal.properties").exists());
        assertTrue(new File(root, "patch-state.properties").isFile());
        // the final notification, and the service stopped itself
        Notification done = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(PatchInstallService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.install_done), done.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backupModesKeepFreeOrDropGenerations() throws Exception {
        File first = writeFolder(tmp.newFolder("first"), PatchFixtures.patch(1));
        // the second comes as a zip: its packages are streamed through the spool file
        File second = write(new File(tmp.getRoot(), "second.zip"), zip(PatchFixtures.patch(5)));
        // KEEP after the first install leaves one generation holding the original old.cpk.
        assertEquals("SUCCESS", install(first, false, BackupMode.KEEP).getProperty("state"));
        String[] keep = generations();
        assertEquals(1, keep.length);
        // FREE_OLD: older generations go, the slot it replaces is kept
        assertEquals("SUCCESS", install(second, false, BackupMode.FREE_OLD).getProperty("state"));
        String[] freeOld = generations();
        assertEquals(1, freeOld.length);
        // (the stamps may be equal within one second, so the content tells the generations apart)
        assertFalse(new File(root, "patch-backups/patch/" + freeOld[0] + "/old.cpk").exists());
        assertArrayEquals(PatchFixtures.cpk(5000, 1), Files.readAllBytes(
                new File(root, "patch-backups/patch/" + freeOld[0] + "/dt80_low.cpk").toPath()));
        // NONE: no backup at all
        assertEquals("SUCCESS", install(first, false, BackupMode.NONE).getProperty("state"));
        assertEquals(0, generations().length);
        // The live slot holds the first patch's content again.
        assertArrayEquals(PatchFixtures.cpk(5000, 1), Files.readAllBytes(new File(live, "dt80_low.cpk").toPath()));
    }

    @Test
    public void cancelLeavesTheGameFolderAsItWas() throws Exception {
        File source = writeFolder(tmp.newFolder("Patch"), PatchFixtures.patch(1));
        ServiceController<PatchInstallService> controller =
                Robolectric.buildService(PatchInstallService.class, start(source, true, BackupMode.KEEP)).create();
        // The worker logs its first phase change through EventLog; holding the log's lock keeps it there until the
        // user's cancel (the notification action) has arrived.
        synchronized (EventLog.INSTANCE) {
            // Both commands are issued while the worker is held, so the cancel has already arrived
            // when it moves on.
            controller.startCommand(0, 1);
            controller.withIntent(new Intent(app, PatchInstallService.class).setAction(PatchInstallService.ACTION_CANCEL))
                    .startCommand(0, 2);
        }
        Properties result = awaitResult(controller.get());
        assertEquals(result.toString(), "CANCELLED", result.getProperty("state"));
        assertTrue(PatchInstallService.activeState.outcome instanceof Cancelled);
        // The live slot still holds only old.cpk. No edit save was written, and no backup
        // generation or staging folder is left.
        assertArrayEquals(new String[]{"old.cpk"}, live.list());
        assertFalse(new File(root, "saves/EDIT00000000").exists());
        assertEquals(0, generations().length);
        assertFalse(new File(root, "patch-staging").exists());
    }

    @Test
    public void contentFailingVerificationIsNotSwappedIn() throws Exception {
        Map<String, byte[]> files = PatchFixtures.patch(1);
        // the scan reads the head of the CPK only; its second data block is damaged after hashing
        files.get(PatchFixtures.DIR + "00000002/dt80_low")[(11 + 1 + 2) * 4096 + 10] ^= 1;
        // The damaged block gets past the scan, and the install then fails verification with a
        // SHA-1 mismatch before anything is swapped.
        Properties result = install(writeFolder(tmp.newFolder("Patch"), files), true, BackupMode.KEEP);
        assertEquals("FAILED", result.getProperty("state"));
        Failed failed = (Failed) PatchInstallService.activeState.outcome;
        assertEquals(FailureKind.VERIFY, failed.failure);
        assertTrue(failed.message, failed.message.contains("SHA-1 mismatch"));
        assertArrayEquals(new String[]{"old.cpk"}, live.list());
        assertFalse(new File(root, "saves/EDIT00000000").exists());
        assertEquals(0, generations().length);
        assertFalse(new File(root, "patch-staging").exists());
        assertFalse(new File(root, "patch-journal.properties").exists());
    }

    @Test
    public void startWithoutSourceOrGameFolderFails() throws Exception {
        // A start action with no source extras at all still writes a FAILED result and stops the
        // service.
        ServiceController<PatchInstallService> controller = Robolectric.buildService(PatchInstallService.class,
                new Intent(app, PatchInstallService.class).setAction("patch_install.start")).create();
        controller.startCommand(0, 1);
        assertEquals("FAILED", awaitResult(controller.get()).getProperty("state"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // the game folder is damaged: no default.xex any more
        new File(root, "game/default.xex").delete();
        // Cleared so the missing default.xex is noticed instead of a cached folder being reused.
        GameSupport.cachedGameFolder = null;
        controller = Robolectric.buildService(PatchInstallService.class,
                start(writeFolder(tmp.newFolder("Patch"), PatchFixtures.patch(1)), false, BackupMode.KEEP))
                .create();
        controller.startCommand(0, 1);
        PatchInstallService service = controller.get();
        // Here the outcome is read from activeState once the worker stops; the test does not wait
        // for the result file.
        waitFor(() -> !service.workingFlag);
        idle();
        assertTrue(PatchInstallService.activeState.outcome instanceof Failed);
        assertEquals(FailureKind.NO_GAME_FOLDER, ((Failed) PatchInstallService.activeState.outcome).failure);
        assertArrayEquals(new String[]{"old.cpk"}, live.list());
    }
}
