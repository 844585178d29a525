/*
 * Covers work done at process level rather than by one screen: what Application.onCreate sets up
 * in the launcher and the game process, the event log's rotation and field cleaning, the stall
 * watch thread, and the journal rollback that MainActivity runs at launch. Tests use the
 * Application from TestHost.prepare and share static flags in GameSupport, so each test resets or
 * restores the flags and handlers it touches. This file's own waitFor polls by sleeping instead of
 * running the main looper, which keeps the main thread busy during the stall test.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.read;
import static com.teltevo.recomp.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import app.archive.PatchFixtures;
import app.archive.ScanCache;
import app.ui2.EventLog;
import app.ui2.GameSupport;
import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import kotlin.Pair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

/** Process-level jobs: start and crash capture, stall watch, patch recovery as the launcher runs it. */
@RunWith(RobolectricTestRunner.class)
public class ProcessJobsTest {
    /**
     * Holds the game root for the recovery test and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void host() {
        app = TestHost.prepare();
        // Cleared so that a game folder detected in one test is not reused by the next.
        GameSupport.cachedGameFolder = null;
    }

    @Test
    public void processStartRotatesEventLogAndCrashIsRecorded() throws Exception {
        File files = app.getFilesDir();
        File history = new File(files, "crash-history");
        history.mkdirs();
        // Eleven old reports end in 10 to 20. Two-digit suffixes keep the names sorting in number
        // order. Eleven old reports plus the new crash make twelve; history keeps 10, so the two
        // that sort first, 10 and 11, must go.
        for (int i = 10; i < 21; i++) {
            write(new File(history, "20200101-0000" + i + "-launcher.txt"), "old crash " + i);
        }
        // The .seen marker must be removed when a new report is written, so the new report counts
        // as not yet seen.
        write(new File(files, "last-crash-launcher.txt.seen"), "seen");
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> chained = new AtomicReference<>();
        // A recording handler is put in place before onCreate so the test can check that the crash
        // handler onCreate installs still hands the exception to the handler that was there before
        // it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.set(e));
        try {
            // A second process start: the first run's log moves to .1, the new one opens with its header.
            app.onCreate();
            // onCreate runs here for a second time in this process, so the first run's log must
            // now be in the .1 file with its own header and start event.
            String previous = read(new File(files, "events-launcher.txt.1"));
            String current = read(new File(files, "events-launcher.txt"));
            assertTrue(previous, previous.startsWith("===== new run ") && previous.contains("app: process started"));
            assertTrue(current, current.startsWith("===== new run ") && current.contains(" app=0.3.0-patches (pes2018) code=18 "));
            assertSame(app, GameSupport.appContext.getApplicationContext());
            // The stall watch flag is set and at least one live thread named stall-watch exists.
            assertTrue(GameSupport.stallWatchStarted && !watchers().isEmpty());

            IllegalStateException boom = new IllegalStateException("boom");
            Thread crashing = new Thread(() -> {
                throw boom;
            }, "crash-test");
            crashing.start();
            // The join has a time limit, so a handler that hangs fails the assertion below instead
            // of stopping the test run.
            crashing.join(10_000);
            assertSame("the previous handler still runs", boom, chained.get());
        } finally {
            // Restored in finally so later tests and the runner get their own handler back even
            // when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        String report = read(new File(files, "last-crash-launcher.txt"));
        // The report names the thread, and after "what it was doing:" it holds the event log,
        // which starts with its run header.
        assertTrue(report, report.contains("thread: crash-test\nwhat it was doing: ===== new run "));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
        assertFalse(new File(files, "last-crash-launcher.txt.seen").exists());
        String[] kept = history.list();
        assertEquals(10, kept.length);
        assertFalse(new File(history, "20200101-000010-launcher.txt").exists());
        assertFalse(new File(history, "20200101-000011-launcher.txt").exists());
        assertTrue(read(new File(files, "events-launcher.txt")).contains(
                " I crash thread=\"crash-test\" exception=\"java.lang.IllegalStateException: boom\"\n"));
    }

    @Test
    public void gameProcessStartStartsNoLauncherThreads() {
        boolean started = GameSupport.stallWatchStarted;
        // A process name ending in :game makes onCreate take the game-process path. There the
        // stall watch must not start, but the crash handler is still installed.
        ShadowApplication.setProcessName(app.getPackageName() + ":game");
        GameSupport.stallWatchStarted = false;
        try {
            app.onCreate();
            assertFalse(GameSupport.stallWatchStarted);
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof app.ui2.CrashReportHandler);
        } finally {
            // Both the flag and the process name are put back so that later tests run as the
            // launcher process again.
            GameSupport.stallWatchStarted = started;
            ShadowApplication.setProcessName(app.getPackageName());
        }
    }

    @Test
    public void eventLogRotatesPastItsLimitAndCleansFields() throws Exception {
        File log = EventLog.logFile(app);
        // 300 KiB of filler brings the log past its limit. The next entry moves the file,
        // unchanged, to .1 (its length is still 300 * 1024) and starts a fresh file holding only
        // the new line.
        write(log, "x".repeat(300 * 1024));
        // The regex shows the cleaning. The newline and the tab become spaces and double quotes
        // become single quotes, so the value begins with the 7 characters a b 'c'. Only 193 of the
        // 300 z's remain, so the value is cut to 200 characters.
        String longValue = "a\nb\t\"c\"" + "z".repeat(300);
        EventLog.INSTANCE.log(app, "test.event", new Pair<>("key", longValue));
        assertEquals(300 * 1024, new File(log.getPath() + ".1").length());
        String line = read(log);
        assertTrue(line, line.matches("\\S+ I test\\.event key=\"a b 'c'z{193}\"\n"));
    }

    @Test
    public void stallWatchRecordsAMainThreadStall() throws Exception {
        Set<Thread> before = watchers();
        // Reset so startStallWatch starts a new watcher even though onCreate already started one
        // in this process.
        GameSupport.stallWatchStarted = false;
        GameSupport.startStallWatch(app);
        Set<Thread> mine = watchers();
        // Only the threads that are new since the snapshot belong to this test; they are
        // interrupted in finally so they don't outlive it.
        mine.removeAll(before);
        try {
            // The main thread stays busy in this test while the clock runs 6 s on.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            // The clock has moved 6 s while the main thread sits in this file's waitFor. The
            // recorded stall must carry the main thread's stack, and that stack shows this file's
            // waitFor.
            File log = EventLog.logFile(app);
            waitFor(() -> read(log).contains(" I stall "));
            String line = read(log).lines().filter(l -> l.contains(" I stall ")).findFirst().get();
            assertTrue(line, line.contains("thread=\"main\" stack=\""));
            assertTrue(line, line.contains("ProcessJobsTest.waitFor(ProcessJobsTest.java:"));
        } finally {
            for (Thread t : mine) {
                t.interrupt();
            }
        }
    }

    @Test
    public void launcherResumeRollsBackAnInterruptedInstall() throws Exception {
        // The journal describes an install stopped while swapping: the patch slot is already
        // swapped, it had live content, and its old content sits in the named backup. A new CPK is
        // live and staging still holds a leftover file.
        File root = TestHost.gameRoot(app, tmp.newFolder("root"));
        write(new File(root, "dlc/SYSTEM00000000/new.cpk"), "new");
        write(new File(root, "patch-backups/patch/20250101-000000/old.cpk"), "old");
        write(new File(root, "patch-staging/install-1/left.cpk"), "left");
        write(new File(root, "patch-journal.properties"), "version=1\nid=install-1\nop=INSTALL\nphase=SWAPPING\n"
                + "slot.count=1\nslot.0.slot=patch\nslot.0.state=SWAPPED\nslot.0.hadActive=true\n"
                + "slot.0.backup=patch-backups/patch/20250101-000000\n");
        // With autoLaunch off, the launcher stays on its own screen instead of starting the game
        // while recovery runs.
        app.getSharedPreferences("pes17", 0).edit().putBoolean("autoLaunch", false).commit();
        // A cached scan plan is put in place so the test can see recovery drop it.
        ScanCache.lastPlan = PatchFixtures.scan(PatchFixtures.folder(
                TestHost.writeFolder(tmp.newFolder("p"), PatchFixtures.patch(1))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        File recovery = new File(root, "recovery.properties");
        // Recovery writes recovery.properties when it ends, so the file's presence is the signal
        // to check the rolled-back folders.
        waitFor(recovery::isFile);
        // Rollback removes the journal, moves the old CPK back and deletes the new one, removes
        // staging, and uses up the backup generation.
        assertFalse(new File(root, "patch-journal.properties").exists());
        assertEquals("old", read(new File(root, "dlc/SYSTEM00000000/old.cpk")));
        assertFalse(new File(root, "dlc/SYSTEM00000000/new.cpk").exists());
        assertFalse(new File(root, "patch-staging").exists());
        String[] generations = new File(root, "patch-backups/patch").list();
        assertTrue(generations == null || generations.length == 0);
        Properties props = new Properties();
        props.load(new java.io.StringReader(read(recovery)));
        assertEquals("install-1", props.getProperty("installId"));
        // The install never committed, so no committed install was kept.
        assertEquals("false", props.getProperty("committedInstallKept"));
        waitFor(() -> read(EventLog.logFile(activity)).contains(" I install.recovery "));
        assertTrue(GameSupport.recoveryState.problems.isEmpty());
        waitFor(() -> ScanCache.lastPlan == null); // the cached plan is dropped after every recovery
        // Runs pending main-looper work so that posts from recovery finish before the test ends.
        TestHost.idle();
    }

    /**
     * Collects every live thread named stall-watch. The tests compare sets taken before and after
     * to find the watcher they started.
     */
    private static Set<Thread> watchers() {
        Set<Thread> out = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("stall-watch") && t.isAlive()) {
                out.add(t);
            }
        }
        return out;
    }

    /** Waits without running the main looper: the stall watch must see the main thread busy in here. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 15 s of wall-clock time. On timeout the assertion fails with
        // "timed out".
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
