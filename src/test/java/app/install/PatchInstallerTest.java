package app.install;

import static app.archive.PatchFixtures.archive;
import static app.archive.PatchFixtures.folder;
import static app.archive.PatchFixtures.scan;
import static com.teltevo.recomp.TestHost.gameRunning;
import static com.teltevo.recomp.TestHost.write;
import static com.teltevo.recomp.TestHost.writeFolder;
import static com.teltevo.recomp.TestHost.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.archive.PatchFixtures;
import app.archive.PatchPlan;
import app.ui2.GameSupport;
import com.teltevo.recomp.TestHost;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Disk-space planning, and the rules of recovery: it waits for the game, keeps committed work, sets bad
 * journals aside and leaves a locked folder alone. */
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
        root = TestHost.gameRoot(context, tmp.newFolder("games"));
    }

    @Test
    public void spacePlanCountsStagingBackupSpoolAndMargin() throws Exception {
        assertEquals(root, GameSupport.getGameFolder(context));
        write(new File(root, "dlc/SYSTEM00000000/old.cpk"), new byte[1000]);
        write(new File(root, "patch-backups/patch/20200101-000000/older.cpk"), new byte[300]);
        PatchPlan zipPlan = scan(archive(write(new File(tmp.getRoot(), "p.zip"), zip(PatchFixtures.patch(1)))));
        PatchPlan folderPlan = scan(folder(writeFolder(tmp.newFolder("p"), PatchFixtures.patch(1))));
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

    @Test
    public void recoveryWaitsForTheGameKeepsCommittedWorkAndSetsBadJournalsAside() throws Exception {
        // An install whose swap ran but whose commit was never written, as a crash leaves it.
        PatchInstaller installer = new PatchInstaller(root);
        File live = installer.slotDirectory(InstallSlot.PATCH);
        write(new File(live, "old.cpk"), new byte[10]);
        File work = new File(installer.stagingDir, "crashed");
        write(new File(work, "dlc/SYSTEM00000000/new.cpk"), new byte[20]);
        Journal journal = installer.buildJournal(new InstallSelection(true, false, false), BackupAction.KEEP, work, "crashed");
        journal.write(installer.journalFile);
        installer.swapIntoPlace(journal, BackupAction.KEEP);
        assertTrue(new File(live, "new.cpk").isFile());

        // skipped while the game's process runs
        gameRunning(context, true);
        GameSupport.recoverInterruptedPatch();
        assertTrue(installer.journalFile.isFile());
        assertTrue(new File(live, "new.cpk").isFile());
        gameRunning(context, false);

        // committed: the new files stay and the journal goes
        journal = app.format.PatchSupport.readJournal(installer.journalFile);
        journal.phase = JournalPhase.COMMITTED;
        journal.write(installer.journalFile);
        RecoveryReport report = installer.recover();
        assertTrue(report.committedInstallKept);
        assertArrayEquals(new String[]{"new.cpk"}, live.list());
        assertFalse(installer.journalFile.exists());
        assertTrue(report.discardedStaging);

        // unreadable: renamed aside, reported, and a parked "<slot>.bak" folder is put back
        write(installer.journalFile, "garbage=\\u00zz");
        File edit = installer.slotDirectory(InstallSlot.EDITED_DATA);
        write(new File(edit.getParentFile(), edit.getName() + ".bak/data.bin"), new byte[5]);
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
