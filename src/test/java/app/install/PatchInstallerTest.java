package app.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import app.archive.PatchFixtures;
import app.archive.PatchPlan;
import app.archive.ScanCache;
import app.ui2.GameSupport;
import app.ui2.PatchSourceKind;
import app.ui2.PatchSourceSpec;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivityManager;

/** J21 disk-space planning and J4 recovery of a patch operation left mid-swap. */
@RunWith(RobolectricTestRunner.class)
public class PatchInstallerTest {
    private static final long MARGIN = 64L * 1024 * 1024;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private File root;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        GameSupport.appContext = context;
        GameSupport.cachedGameFolder = null;
        root = PatchFixtures.gameRoot(context, tmp.newFolder("games"));
    }

    private PatchPlan scan(PatchSourceSpec spec) throws Exception {
        return PatchFixtures.scan(context, spec);
    }

    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    @Test
    public void spacePlanCountsStagingBackupSpoolAndMargin() throws Exception {
        assertEquals(root, GameSupport.getGameFolder(context));
        write(new File(root, "dlc/SYSTEM00000000/old.cpk"), 1000);
        write(new File(root, "patch-backups/patch/20200101-000000/older.cpk"), 300);
        File zip = PatchFixtures.writeZip(new File(tmp.getRoot(), "p.zip"), PatchFixtures.patch(1));
        PatchPlan zipPlan = scan(new PatchSourceSpec(PatchSourceKind.ARCHIVE, null, Uri.fromFile(zip), null, "p.zip", null));
        File dir = PatchFixtures.writeFolder(tmp.newFolder("p"), PatchFixtures.patch(1));
        PatchPlan folderPlan = scan(new PatchSourceSpec(PatchSourceKind.TREE, null, null, Uri.fromFile(dir), "p", null));
        PatchInstaller installer = new PatchInstaller(GameSupport.getGameFolder(context));
        InstallSelection patchOnly = new InstallSelection(true, false, false);
        long cpkPackage = (11 + 1 + 3) * 4096L; // the largest CON: header, table, file table and two CPK blocks

        InstallSpace keep = installer.estimateSpace(zipPlan, patchOnly, BackupAction.KEEP);
        assertEquals(5300 + 96, keep.stagingBytes); // two CPKs and the two-record DpFileList
        assertEquals(1000, keep.backupBytes); // the live slot moves to a backup
        assertEquals(cpkPackage, keep.spoolBytes);
        assertEquals(MARGIN, keep.marginBytes);
        assertEquals(0, keep.freedOldBackupBytes);
        assertEquals(5396 + 1000 + cpkPackage + MARGIN, keep.requiredBytes);
        assertEquals(keep.freeBytes, keep.availableBytes);
        assertTrue(keep.freeBytes > 0);

        InstallSpace none = installer.estimateSpace(zipPlan, patchOnly, BackupAction.NONE);
        assertEquals(0, none.backupBytes);
        InstallSpace freeOld = installer.estimateSpace(zipPlan, patchOnly, BackupAction.FREE_OLD);
        assertEquals(1000, freeOld.backupBytes);
        assertEquals(300, freeOld.freedOldBackupBytes);
        assertEquals(freeOld.freeBytes + 300, freeOld.availableBytes);

        // a folder is read in place: no spool; the edit save adds data.bin and a block of slack
        InstallSpace folderAll = installer.estimateSpace(folderPlan, new InstallSelection(true, true, false), BackupAction.KEEP);
        assertEquals(0, folderAll.spoolBytes);
        assertEquals(5396 + 280 + 4096, folderAll.stagingBytes);
        // the system save is not in this patch: selecting it changes nothing
        assertEquals(folderAll, installer.estimateSpace(folderPlan, new InstallSelection(true, true, true), BackupAction.KEEP));
    }

    /** An install whose swap ran but whose commit was never written, as a crash leaves it. */
    private PatchInstaller leaveSwappedJournal() throws Exception {
        PatchInstaller installer = new PatchInstaller(root);
        File live = installer.slotDirectory(InstallSlot.PATCH);
        write(new File(live, "old.cpk"), 10);
        File work = new File(installer.stagingDir, "crashed");
        write(new File(work, "dlc/SYSTEM00000000/new.cpk"), 20);
        Journal journal = installer.buildJournal(new InstallSelection(true, false, false), BackupAction.KEEP, work, "crashed");
        journal.write(installer.journalFile);
        installer.swapIntoPlace(journal, BackupAction.KEEP);
        assertTrue(new File(live, "new.cpk").isFile());
        return installer;
    }

    @Test
    public void recoveryRollsBackAJournalLeftMidSwap() throws Exception {
        PatchInstaller installer = leaveSwappedJournal();
        File live = installer.slotDirectory(InstallSlot.PATCH);
        ScanCache.lastPlan = scan(new PatchSourceSpec(PatchSourceKind.TREE, null, null,
                Uri.fromFile(PatchFixtures.writeFolder(tmp.newFolder("p"), PatchFixtures.patch(1))), "p", null));

        // skipped while the game's process runs
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = context.getPackageName() + ":game";
        ShadowActivityManager activities = Shadows.shadowOf(context.getSystemService(ActivityManager.class));
        activities.setProcesses(List.of(game));
        GameSupport.recoverInterruptedPatch();
        assertTrue(installer.journalFile.isFile());
        assertTrue(new File(live, "new.cpk").isFile());
        activities.setProcesses(List.of());

        GameSupport.recoverInterruptedPatch();

        assertArrayEquals(new String[]{"old.cpk"}, live.list());
        assertFalse(installer.journalFile.exists());
        assertFalse(installer.stagingDir.exists());
        String[] generations = new File(installer.backupDir, "patch").list();
        assertTrue(generations == null || generations.length == 0);
        assertNotNull(GameSupport.recoveryState);
        assertTrue(GameSupport.recoveryState.problems.isEmpty());
        assertNull(ScanCache.lastPlan);
        Properties recovery = new Properties();
        try (FileInputStream in = new FileInputStream(new File(root, "recovery.properties"))) {
            recovery.load(in);
        }
        assertEquals("crashed", recovery.getProperty("installId"));
        assertEquals("false", recovery.getProperty("committedInstallKept"));
    }

    @Test
    public void recoveryKeepsCommittedWorkAndSetsBadJournalsAside() throws Exception {
        // committed: the new files stay and the journal goes
        PatchInstaller installer = leaveSwappedJournal();
        Journal journal = app.format.PatchSupport.readJournal(installer.journalFile);
        journal.phase = JournalPhase.COMMITTED;
        journal.write(installer.journalFile);
        RecoveryReport report = installer.recover();
        assertTrue(report.committedInstallKept);
        assertArrayEquals(new String[]{"new.cpk"}, installer.slotDirectory(InstallSlot.PATCH).list());
        assertFalse(installer.journalFile.exists());
        assertTrue(report.discardedStaging);

        // unreadable: renamed aside, reported, and a parked "<slot>.bak" folder is put back
        Files.write(installer.journalFile.toPath(), "garbage=\\u00zz".getBytes());
        File edit = installer.slotDirectory(InstallSlot.EDITED_DATA);
        write(new File(edit.getParentFile(), edit.getName() + ".bak/data.bin"), 5);
        report = installer.recover();
        assertEquals(1, report.problems.size());
        assertFalse(installer.journalFile.exists());
        assertEquals(1, root.list((d, n) -> n.startsWith("patch-journal.bad-")).length);
        assertEquals(List.of(InstallSlot.EDITED_DATA), report.restoredSlots);
        assertTrue(new File(edit, "data.bin").isFile());

        // another operation holds the lock: busy, nothing touched
        assertTrue(installer.tryLock());
        try {
            assertTrue(new PatchInstaller(root).recover().busy);
        } finally {
            installer.unlock();
        }
    }
}
