/*
 * Static helpers for a launcher's UI layer. They manage patch data installed in a game folder,
 * scan patch archives into install plans, pick graphics tiers from device hardware, build
 * on-screen control layouts and gather diagnostics. The three slot operations (removePatch,
 * restorePatch and deleteBackup) follow the same sequence: refuse while the game runs, resolve the
 * folder with getGameFolder, take the PatchInstaller lock, act, unlock, then map the outcome
 * through toResult, which clears ScanCache.lastPlan on success. scanPatch, recoverInterruptedPatch
 * and loadInstallState need appContext to be set first. loadInstallState combines readPatchData,
 * readEditSave and latestBackup into one snapshot. detectTier feeds applyTier, which applies a
 * preset from settingsForTier.
 */
package app.ui2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.content.FileProvider;

import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchInstallService;

import app.archive.ArchiveEntryReader;
import app.archive.ArchiveException;
import app.archive.ArchiveFormat;
import app.archive.ArchiveSource;
import app.archive.ByteUtils;
import app.archive.CpkCandidate;
import app.archive.Cpk;
import app.archive.DpCandidate;
import app.archive.DpFileListEntry;
import app.archive.DpFileListItem;
import app.archive.DuplicateSave;
import app.archive.PatchException;
import app.archive.PatchPlan;
import app.archive.PatchSourceEntry;
import app.archive.PlannedCpk;
import app.archive.PlannedDpFileList;
import app.archive.PlannedSave;
import app.archive.SaveCandidate;
import app.archive.SaveHeaderReader;
import app.archive.SaveItem;
import app.archive.SavePayload;
import app.archive.DirectoryKind;
import app.archive.ScanCache;
import app.archive.CandidateResult;
import app.archive.SkipItem;
import app.archive.SkippedItem;
import app.archive.StfsException;
import app.archive.StfsHeader;
import app.install.BackupAction;
import app.container.CompositeHolder;
import app.container.ExitReasons;
import app.format.PatchSupport;
import app.install.Cancelled;
import app.install.Failed;
import app.install.InstallResult;
import app.install.InstallSelection;
import app.install.InstallSlot;
import app.install.InstallSpace;
import app.install.Journal;
import app.install.JournalPhase;
import app.install.JournalSlot;
import app.install.Operation;
import app.install.PatchInstaller;
import app.install.RecoveryReport;
import app.install.SlotState;
import app.install.Success;
import app.archive.StfsPackage;
import app.tasks.HandlerTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.comparisons.ComparisonsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class GameSupport {
    /**
     * Read by scanPatch, recoverInterruptedPatch, loadInstallState and loadJournal. While it is
     * null, scanPatch throws, the next two return early, and loadJournal finds no game folder
     * unless cachedGameFolder is already set.
     */
    public static volatile Context appContext;
    /**
     * Written by every recoverInterruptedPatch run that gets past its early returns; it becomes
     * null when PatchInstaller.recover threw.
     */
    public static volatile RecoveryReport recoveryState;
    /**
     * The patch journal last read by loadJournal; null when the game folder held none.
     */
    public static volatile Journal journal;
    /**
     * When non-null, getGameFolder returns it at once, before checking the context, the saved path
     * or the disk.
     */
    public static volatile File cachedGameFolder;
    /**
     * Guarded by stallWatchLock; once true, later startStallWatch calls return without posting
     * another heartbeat or starting a second watcher thread.
     */
    public static boolean stallWatchStarted;
    /**
     * Uptime in milliseconds from SystemClock.uptimeMillis; startStallWatch seeds it before the
     * first heartbeat task is posted, so the watcher never starts from zero.
     */
    public static volatile long lastHeartbeatMillis;
    /**
     * The write permission in this pair is the one copyToDownloadsFolder checks before writing to
     * the public Downloads folder.
     */
    public static final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Held around PatchInstaller.recover so that two recoverInterruptedPatch calls never recover
     * the same folder at once.
     */
    public static final Object recoveryLock = new Object();
    /**
     * Only guards the check-and-set of stallWatchStarted; the thread and handler are started
     * outside it.
     */
    public static final Object stallWatchLock = new Object();

    /**
     * Classifies a folder by its direct regular files; subfolders are ignored. Not a directory
     * gives ABSENT and no files gives EMPTY. DpFileList.bin (any case) plus at least one .cpk
     * gives WITH_DP, the list alone gives DP_ONLY, and anything else gives NO_DP. Example: a
     * folder holding only readme.txt is NO_DP, while one holding Data.CPK and dpfilelist.bin is
     * WITH_DP.
     */
    public static DataLayout inspectPatchFolder(File folder) {
        if (!folder.isDirectory()) {
            return DataLayout.ABSENT;
        }
        File[] children = folder.listFiles();
        List<File> files;
        // listFiles returns null on an I/O error; that case is treated as having no files and so
        // reports EMPTY, not ABSENT.
        if (children != null) {
            ArrayList<File> regular = new ArrayList<>();
            for (File child : children) {
                if (child.isFile()) {
                    regular.add(child);
                }
            }
            files = regular;
        } else {
            files = Collections.emptyList();
        }
        if (files.isEmpty()) {
            return DataLayout.EMPTY;
        }
        boolean hasDpFileList = false;
        for (File file : files) {
            if (file.getName().equalsIgnoreCase("DpFileList.bin")) {
                hasDpFileList = true;
                break;
            }
        }
        boolean hasCpk = false;
        for (File file : files) {
            if (StringsKt.endsWith(file.getName(), ".cpk", true)) {
                hasCpk = true;
                break;
            }
        }
        return hasDpFileList && hasCpk ? DataLayout.WITH_DP : hasDpFileList ? DataLayout.DP_ONLY : DataLayout.NO_DP;
    }

    /**
     * The switch is on the ordinal, so the order in which PerformanceTier declares its three
     * constants decides which preset each tier gets. Reordering the enum silently swaps presets,
     * and a fourth constant reaches the default branch and throws.
     */
    public static GraphicsPreset settingsForTier(PerformanceTier tier) {
        switch (tier.ordinal()) {
            case 0:
                return new GraphicsPreset(60, false, true, 30, true);
            case 1:
                return new GraphicsPreset(75, true, true, 60, false);
            case 2:
                return new GraphicsPreset(75, true, false, 60, false);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /** Reads "install.key" first and falls back to the bare key. */
    public static final String getInstallProperty(Properties properties, String key) {
        String property;
        if (properties != null) {
            // The prefixed key wins even when its value is an empty string, because only a null
            // lookup falls through to the bare key.
            property = properties.getProperty("install.".concat(key));
            if (property != null) {
                return property;
            }
        }
        // A null Properties yields null for every key, which readInstallProgress turns into its
        // own defaults.
        if (properties != null) {
            property = properties.getProperty(key);
        } else {
            property = null;
        }
        return property;
    }

    /** Creates a throwaway GLES2 context to read the GL_RENDERER string; returns "" on any failure. */
    public static String queryGlRenderer() {
        // Every exit after a successful eglInitialize passes through the outer finally, so the
        // display is terminated on the early returns too. Failures before initialization return ""
        // with nothing to release.
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        String renderer = "";
        if (Objects.equals(display, EGL14.EGL_NO_DISPLAY)) {
            return "";
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return "";
        }
        try {
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for a single matching config. A false return, or a count of zero, ends the
            // query with "".
            if (EGL14.eglChooseConfig(display,
                    new int[]{EGL14.EGL_RENDERABLE_TYPE, 4, EGL14.EGL_SURFACE_TYPE, 1, EGL14.EGL_NONE}, 0, configs, 0,
                    1, numConfigs, 0) && numConfigs[0] != 0) {
                EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                if (Objects.equals(context, EGL14.EGL_NO_CONTEXT)) {
                    return "";
                }
                // A 1×1 pbuffer gives the context a surface to be made current on without any
                // window. If creation fails, eglMakeCurrent fails and the method returns "".
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                        new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                try {
                    if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                        return "";
                    }
                    String value = GLES20.glGetString(GLES20.GL_RENDERER);
                    if (value != null) {
                        renderer = value;
                    }
                } finally {
                    // The context is made non-current before the surface and context are
                    // destroyed, and this happens on both the success and failure paths of the
                    // inner try.
                    EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
                    EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
                    if (!Objects.equals(surface, EGL14.EGL_NO_SURFACE)) {
                        EGL14.eglDestroySurface(display, surface);
                    }
                    EGL14.eglDestroyContext(display, context);
                }
                return renderer;
            }
            return "";
        } finally {
            EGL14.eglTerminate(display);
        }
    }

    /** Reads at most {@code max} bytes from the start of the file, or null when it cannot be read. */
    public static byte[] readFileHead(File file, int max) {
        // Reads min(length, max) bytes, looping because a single read may return fewer. If the
        // file shrinks meanwhile, the buffer is cut to what arrived. Example: a 100-byte file with
        // max 384 gives a 100-byte array. A negative max makes the array allocation throw, and the
        // catch turns that into null.
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream stream = new FileInputStream(file)) {
            int want = (int) Math.min(file.length(), max);
            byte[] buffer = new byte[want];
            int filled;
            int read;
            for (filled = 0; filled < want; filled += read) {
                read = stream.read(buffer, filled, want - filled);
                if (read <= 0) {
                    break;
                }
            }
            if (filled != want) {
                buffer = Arrays.copyOf(buffer, filled);
            }
            return buffer;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns null for a null or missing file and for any read or parse error. A partly loaded
     * Properties is then thrown away rather than returned.
     */
    public static final Properties loadProperties(File file) {
        Properties properties = null;
        if (file != null && file.isFile()) {
            Properties loaded = new Properties();
            boolean ok;
            try (FileInputStream stream = new FileInputStream(file)) {
                loaded.load(stream);
                ok = true;
            } catch (Throwable e) {
                ok = false;
            }
            if (ok) {
                properties = loaded;
            }
        }
        return properties;
    }

    /** Returns the last {@code max} bytes of the file as UTF-8 text, or "" on failure. */
    public static final String readFileTail(File file, int max) {
        try {
            long length = file.length();
            long limit = max;
            // A file no longer than max is read whole. Otherwise it skips length minus max bytes:
            // a 300000-byte file with max 262144 skips 37856 and decodes the rest. A cut inside a
            // multi-byte character is decoded with a replacement character.
            if (length <= limit) {
                return FilesKt.readText(file, StandardCharsets.UTF_8);
            }
            try (FileInputStream stream = new FileInputStream(file)) {
                stream.skip(length - limit);
                // The initial capacity is the larger of 8192 and the stream's available()
                // estimate; the buffer still grows as needed.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, stream.available()));
                ByteStreamsKt.copyTo(stream, buffer, 8192);
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * A null message falls back to toString(). Messages containing ENOSPC, "No space" or "space
     * left" in any case get the dedicated out-of-space string. Everything else gets the generic
     * string with the message cut to 160 characters by ReportWriter.truncate.
     */
    public static String describeStorageError(Context context, Throwable error) {
        String message = error.getMessage();
        if (message == null) {
            message = error.toString();
        }
        String text;
        if (!StringsKt.contains(message, "ENOSPC", true) && !StringsKt.contains(message, "No space", true)
                && !StringsKt.contains(message, "space left", true)) {
            text = context.getString(2131558500, ReportWriter.truncate(160, message));
        } else {
            text = context.getString(2131558507);
        }
        return text;
    }

    /**
     * Turns the platform's exit-reason codes into readable names for describeExitReasons. Codes
     * outside 1–16, including 0, give UNKNOWN, and the caller prints the raw number beside the
     * name.
     */
    public static String exitReasonName(int reason) {
        switch (reason) {
            case 1:
                return "EXIT_SELF";
            case 2:
                return "SIGNALED";
            case 3:
                return "LOW_MEMORY";
            case 4:
                return "CRASH (java)";
            case 5:
                return "CRASH_NATIVE";
            case 6:
                return "ANR";
            case 7:
                return "INITIALIZATION_FAILURE";
            case 8:
                return "PERMISSION_CHANGE";
            case 9:
                return "EXCESSIVE_RESOURCE_USAGE";
            case 10:
                return "USER_REQUESTED";
            case 11:
                return "USER_STOPPED";
            case 12:
                return "DEPENDENCY_DIED";
            case 13:
                return "OTHER";
            case 14:
                return "FREEZER";
            case 15:
                return "PACKAGE_STATE_CHANGE";
            case 16:
                return "PACKAGE_UPDATED";
            default:
                return "UNKNOWN";
        }
    }

    /** Rolls back or completes a patch operation that was interrupted, unless the game is running. */
    public static void recoverInterruptedPatch() {
        // Returns quietly when appContext is missing, when no game folder resolves, or while the
        // game runs. In the last case any journal stays on disk for a later call.
        Context context = appContext;
        if (context == null) {
            return;
        }
        File gameFolder = getGameFolder(context);
        if (gameFolder == null) {
            return;
        }
        if (SaveBackups.isGameRunning(context)) {
            return;
        }
        RecoveryReport report;
        // recover runs under recoveryLock. Any exception becomes a null report and is stored in
        // recoveryState like a normal result.
        synchronized (recoveryLock) {
            try {
                report = new PatchInstaller(gameFolder).recover();
            } catch (Throwable e) {
                report = null;
            }
        }
        recoveryState = report;
        // An event is logged only when the report needs attention or lists problems. A clean
        // recovery leaves no log entry.
        if (report != null && (report.needsAttention() || !report.problems.isEmpty())) {
            EventLog log = EventLog.INSTANCE;
            Pair[] fields = new Pair[4];
            // Restored slots are joined with commas through Transform(11). The other three fields
            // record the staging and committed flags and the problem count.
            fields[0] = new Pair("restored", CollectionsKt.joinToString(report.restoredSlots, ",", "", "", -1, "...", new Transform(11)));
            fields[1] = new Pair("staging", String.valueOf(report.discardedStaging));
            fields[2] = new Pair("committed", String.valueOf(report.committedInstallKept));
            fields[3] = new Pair("problems", String.valueOf(report.problems.size()));
            log.log(context, "install.recovery", fields);
        }
        // Reached on every path past the early returns, even when recovery found nothing, so the
        // next scan builds a fresh plan.
        ScanCache.lastPlan = null;
    }

    /** Moves the slot's data and its .bak copy into a staging folder and deletes it there. */
    public static OperationResult removePatch(Context context, InstallSlot slot) {
        // Refuses while the game runs and when no game folder resolves. Both refusals return
        // directly without touching the lock.
        if (SaveBackups.isGameRunning(context)) {
            return new OperationResult(FailureKind.GAME_RUNNING, "quit the game first");
        }
        File gameFolder = getGameFolder(context);
        if (gameFolder == null) {
            return new OperationResult(FailureKind.NO_GAME_FOLDER, "no game folder");
        }
        PatchInstaller installer = new PatchInstaller(gameFolder);
        InstallResult result;
        // The resolved folder is checked again on disk. Failures are built as install results so
        // toResult maps them the same way as the other operations.
        if (!gameFolder.isDirectory()) {
            result = new Failed(app.install.FailureKind.NO_GAME_FOLDER, "no game folder", true);
        } else if (!installer.tryLock()) {
            result = new Failed(app.install.FailureKind.BUSY, "another patch operation is running", true);
        } else {
            File target = installer.slotTarget(slot);
            // The slot's .bak copy sits beside the target with the same name plus ".bak"; both are
            // removed together.
            File backup = new File(target.getParentFile(), target.getName() + ".bak");
            // A random UUID keeps each removal's staging folder distinct even when an earlier one
            // was left behind.
            File staging = new File(installer.stagingDir, "remove-" + UUID.randomUUID());
            boolean moved = false;
            try {
                installer.ensureDirectories();
                // The freed size is measured before anything moves, because afterwards the target
                // path is empty.
                long freed = PatchInstaller.sizeOf(target);
                if (target.exists() || backup.exists()) {
                    // mkdirs returns false when the folder already exists, so only a missing
                    // folder after the call counts as failure.
                    if (!staging.mkdirs() && !staging.isDirectory()) {
                        throw new IllegalStateException("cannot create staging at " + staging.getPath());
                    }
                    boolean backupExists = backup.exists();
                    String id = slot.label;
                    // The backup is moved into staging, or deleted in place if the move fails. An
                    // exception is raised only when both fail.
                    if (backupExists && !backup.renameTo(new File(staging, id.concat(".bak")))
                            && !FilesKt.deleteRecursively(backup)) {
                        throw new IllegalStateException("cannot remove " + backup.getPath());
                    }
                    if (target.exists()) {
                        // Unlike the backup, the target has no delete fallback. If it cannot be
                        // moved aside, the removal fails before any of its data is touched.
                        if (!target.renameTo(new File(staging, id))) {
                            throw new IllegalStateException("cannot move " + target.getPath() + " aside");
                        }
                        moved = true;
                    }
                    // Failure to delete staging is ignored here; cleanStaging runs next and sweeps
                    // the staging area as a whole.
                    try {
                        FilesKt.deleteRecursively(staging);
                    } catch (Throwable e) {}
                    installer.cleanStaging();
                }
                try {
                    // Slot properties are cleared even when neither target nor backup existed, so
                    // removing an absent slot still reports success.
                    PatchSupport.clearSlotProperties(gameFolder, slot);
                } catch (Throwable e) {}
                result = new Success(CollectionsKt.listOf(slot), freed, BackupAction.NONE);
            } catch (Throwable e) {
                // Staging is deleted only when the target never reached it. Once the data sits in
                // staging, this path leaves it there instead of deleting it.
                if (!moved) {
                    try {
                        FilesKt.deleteRecursively(staging);
                    } catch (Throwable ignored) {}
                }
                Failed failed;
                try {
                    String message = e.getMessage();
                    failed = new Failed(app.install.FailureKind.IO, message == null ? e.toString() : message, true);
                } finally {
                    installer.unlock();
                }
                return toResult(failed);
            }
            installer.unlock();
        }
        return toResult(result);
    }

    /**
     * ApplicationExitInfo needs API 30, so older releases get a fixed text. Each exit becomes one
     * line with timestamp, process, pid, reason name and code, status, importance, rss, pss and
     * any non-blank description. Exits are ordered by SortComparator(10).
     */
    public static String describeExitReasons(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            return "unavailable (API < 30)";
        }
        try {
            // A missing or unexpected activity service yields a message instead of an exception.
            Object systemService = context.getSystemService("activity");
            ActivityManager manager;
            if (systemService instanceof ActivityManager) {
                manager = (ActivityManager) systemService;
            } else {
                manager = null;
            }
            if (manager == null) {
                return "exit reasons unavailable";
            }
            List exits = ExitReasons.historicalExits(manager);
            if (exits.isEmpty()) {
                return "no earlier exits recorded";
            }
            StringBuilder builder = new StringBuilder();
            for (Object item : CollectionsKt.sortedWith(exits, new SortComparator(10))) {
                ApplicationExitInfo info = (ApplicationExitInfo) item;
                String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date(info.getTimestamp()));
                builder.append(stamp);
                builder.append("  ");
                builder.append(info.getProcessName());
                builder.append("  pid=");
                builder.append(info.getPid());
                builder.append("  ");
                builder.append(exitReasonName(info.getReason()));
                builder.append(" (reason=");
                builder.append(info.getReason());
                builder.append(')');
                builder.append("  status=");
                builder.append(info.getStatus());
                builder.append("  importance=");
                builder.append(info.getImportance());
                builder.append("  rss=");
                // rss and pss are divided by 1048576 with integer division before " MB" is
                // appended, so any remainder is dropped.
                long megabyte = 1048576;
                builder.append(info.getRss() / megabyte);
                builder.append(" MB");
                builder.append("  pss=");
                builder.append(info.getPss() / megabyte);
                builder.append(" MB");
                String description = info.getDescription();
                if (description != null && !StringsKt.isBlank(description)) {
                    builder.append("  \"");
                    builder.append(description);
                    builder.append('"');
                }
                builder.append('\n');
                // Only reason 6, which exitReasonName labels ANR, gets a trace; every other exit
                // ends after its summary line.
                if (info.getReason() != 6) {
                    continue;
                }
                // ANR: append up to 16 KiB of the recorded trace
                String trace = "";
                InputStream traceInput = info.getTraceInputStream();
                if (traceInput != null) {
                    try (InputStream stream = traceInput) {
                        byte[] buffer = new byte[16384];
                        int filled;
                        int read;
                        // The loop stops when the stream ends or when the 16384-byte buffer is
                        // full, so a longer trace is cut at that size.
                        for (filled = 0; filled < 16384; filled += read) {
                            read = stream.read(buffer, filled, 16384 - filled);
                            if (read < 0) {
                                break;
                            }
                        }
                        // Bytes are decoded as UTF-8. A read error drops the whole trace and
                        // leaves just the summary line.
                        trace = new String(buffer, 0, filled, StandardCharsets.UTF_8);
                    } catch (Throwable e) {
                        trace = "";
                    }
                }
                String trimmed = StringsKt.trimEnd((CharSequence) trace).toString();
                if (trimmed.length() > 0) {
                    builder.append("    trace:\n");
                    // Each trace line is indented by four spaces under a "trace:" header so it
                    // stays visually attached to its exit line.
                    Iterator lineIterator = StringsKt.lineSequence(trimmed).iterator();
                    while (lineIterator.hasNext()) {
                        String line = (String) lineIterator.next();
                        builder.append("    ");
                        builder.append(line);
                        builder.append('\n');
                    }
                }
            }
            // trimEnd removes the final newline. Any exception in the whole walk yields the "exit
            // reasons failed" text instead.
            return StringsKt.trimEnd((CharSequence) builder.toString()).toString();
        } catch (Throwable e) {
            return "exit reasons failed: " + e;
        }
    }

    /** Swaps the newest backup of the slot back into place, journaling each step so it can be rolled back. */
    public static OperationResult restorePatch(Context context, InstallSlot slot) {
        if (SaveBackups.isGameRunning(context)) {
            return new OperationResult(FailureKind.GAME_RUNNING, "quit the game first");
        }
        File gameFolder = getGameFolder(context);
        if (gameFolder == null) {
            return new OperationResult(FailureKind.NO_GAME_FOLDER, "no game folder");
        }
        PatchInstaller installer = new PatchInstaller(gameFolder);
        String id = slot.label;
        InstallResult result;
        if (!gameFolder.isDirectory()) {
            result = new Failed(app.install.FailureKind.NO_GAME_FOLDER, "no game folder", true);
        } else if (!installer.tryLock()) {
            result = new Failed(app.install.FailureKind.BUSY, "another patch operation is running", true);
        } else {
            // The same UUID names the journal and the staging folder "restore-<uuid>", tying the
            // two together for recovery.
            String journalId = UUID.randomUUID().toString();
            File staging = new File(installer.stagingDir, "restore-".concat(journalId));
            // Stays null until the journal is first written and is reset once it reaches
            // COMMITTED. The catch block uses it to decide whether a rollback is needed.
            Journal activeJournal = null;
            try {
                installer.ensureDirectories();
                // A journal still on disk belongs to an earlier transaction whose rollback failed;
                // the restore stops so that journal is kept, as the install does.
                if (installer.journalFile.isFile()) {
                    throw new IllegalStateException("a previous transaction could not be fully rolled back");
                }
                // Backups for a slot live in one folder per backup under backupDir/<label>. Only
                // subfolders count as backups.
                File slotBackups = new File(installer.backupDir, id);
                File[] entries = slotBackups.listFiles();
                File latest = null;
                if (entries != null) {
                    ArrayList<File> dirs = new ArrayList<>();
                    for (File entry : entries) {
                        if (entry.isDirectory()) {
                            dirs.add(entry);
                        }
                    }
                    String latestName = null;
                    for (File dir : dirs) {
                        // Names compare as strings, so "b" beats "a" but "9" beats "10". Only
                        // backup names of equal width order the way their numbers do.
                        if (latest == null || latestName.compareTo(dir.getName()) < 0) {
                            latest = dir;
                            latestName = dir.getName();
                        }
                    }
                }
                if (latest == null) {
                    // With no backup folder the result is NO_BACKUP. Nothing on disk has changed
                    // yet and staging was never created.
                    result = new Failed(app.install.FailureKind.NO_BACKUP, "no backup in " + id, true);
                } else {
                    // Every backup but the newest is deleted before the swap. Failures are ignored
                    // and no journal covers these deletions.
                    File[] remaining = slotBackups.listFiles();
                    if (remaining != null) {
                        ArrayList<File> older = new ArrayList<>();
                        for (File entry : remaining) {
                            if (entry.isDirectory() && !entry.equals(latest)) {
                                older.add(entry);
                            }
                        }
                        for (File entry : older) {
                            try {
                                FilesKt.deleteRecursively(entry);
                            } catch (Throwable e) {}
                        }
                    }
                    File target = installer.slotTarget(slot);
                    boolean existed = target.exists();
                    if (!staging.mkdirs() && !staging.isDirectory()) {
                        throw new IllegalStateException("cannot create staging at " + staging.getPath());
                    }
                    File old = new File(staging, "old-" + id);
                    // Paths are stored relative to the game folder with '/' separators, so the
                    // journal stays valid however the folder is reached. The slot records whether
                    // the target existed, which decides whether rollback must move old data back.
                    JournalSlot journalSlot = new JournalSlot(slot, SlotState.PENDING, existed, slot.path,
                            FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(old, gameFolder)), FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(latest, gameFolder)), null, null);
                    // The journal is saved first as STAGING_READY and then as SWAPPING, so a crash
                    // before any rename is recorded as a phase that moved nothing.
                    Journal journal = new Journal(journalId, Operation.RESTORE, JournalPhase.STAGING_READY,
                            CollectionsKt.arrayListOf(new JournalSlot[]{journalSlot}), System.currentTimeMillis(),
                            FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(staging, gameFolder)));
                    File journalFile = installer.journalFile;
                    activeJournal = journal;
                    journal.save(journalFile);
                    journal.phase = JournalPhase.SWAPPING;
                    journal.save(journalFile);
                    if (existed) {
                        // OLD_MOVING is saved before the rename and OLD_MOVED after it. If the
                        // process dies in between, the state tells recovery the rename may or may
                        // not have happened.
                        journalSlot.state = SlotState.OLD_MOVING;
                        journal.save(journalFile);
                        if (!target.renameTo(old)) {
                            throw new IllegalStateException("cannot move " + target.getPath() + " aside");
                        }
                        journalSlot.state = SlotState.OLD_MOVED;
                        journal.save(journalFile);
                    }
                    journalSlot.state = SlotState.NEW_MOVING;
                    journal.save(journalFile);
                    // The parent is created because the target may not have existed, as after
                    // removePatch; without it renameTo would fail.
                    File parentFile = target.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    // The backup folder itself is moved into place rather than copied, so the
                    // restore consumes that backup.
                    if (!latest.renameTo(target)) {
                        throw new IllegalStateException("cannot put the backup at " + target.getPath());
                    }
                    journalSlot.state = SlotState.SWAPPED;
                    journal.save(journalFile);
                    // Once COMMITTED is saved the new data counts as installed. activeJournal is
                    // cleared so later cleanup failures never trigger a rollback.
                    journal.phase = JournalPhase.COMMITTED;
                    journal.save(journalFile);
                    activeJournal = null;
                    // Cleanup after the commit ignores every failure: the restored data is already
                    // in place, and leftovers in staging do not change it.
                    try {
                        FilesKt.deleteRecursively(old);
                    } catch (Throwable e) {}
                    try {
                        installer.deleteStaging(staging);
                    } catch (Throwable e) {}
                    try {
                        journalFile.delete();
                    } catch (Throwable e) {}
                    // The properties saved beside the backup are restored onto the slot and then
                    // deleted. Any other .properties files left in the slot's backup folder go as
                    // well, and the folder itself is removed once empty.
                    File propertiesFile = PatchSupport.propertiesFileFor(latest);
                    Properties properties = PatchSupport.loadProperties(PatchSupport.propertiesFileFor(latest));
                    try {
                        installer.restoreSlotProperties(slot, properties);
                    } catch (Throwable e) {}
                    try {
                        propertiesFile.delete();
                    } catch (Throwable e) {}
                    try {
                        File[] leftovers = slotBackups.listFiles();
                        if (leftovers != null) {
                            ArrayList<File> propertyFiles = new ArrayList<>();
                            for (File leftover : leftovers) {
                                if (leftover.isFile() && StringsKt.endsWith(leftover.getName(), ".properties", false)) {
                                    propertyFiles.add(leftover);
                                }
                            }
                            for (File leftover : propertyFiles) {
                                leftover.delete();
                            }
                        }
                    } catch (Throwable e) {}
                    try {
                        File[] leftovers = slotBackups.listFiles();
                        if (leftovers == null || leftovers.length == 0) {
                            slotBackups.delete();
                        }
                    } catch (Throwable e) {}
                    // The reported size is that of the restored target, measured after the swap.
                    result = new Success(CollectionsKt.listOf(slot), PatchInstaller.sizeOf(target), BackupAction.KEEP);
                }
            } catch (Throwable e) {
                Failed failed;
                try {
                    boolean restored;
                    // When a journal exists it is rolled back and staging is deleted only if the
                    // rollback succeeded, keeping the displaced data otherwise. Without a journal
                    // nothing was moved, so staging is always deleted.
                    if (activeJournal != null) {
                        restored = installer.rollBack(activeJournal);
                    } else {
                        restored = true;
                    }
                    if (activeJournal == null || restored) {
                        installer.deleteStaging(staging);
                    }
                    String message = e.getMessage();
                    // The restored flag travels into the Failed result; toResult prefixes the
                    // message when it is false.
                    failed = new Failed(app.install.FailureKind.IO, message == null ? e.toString() : message, restored);
                } finally {
                    installer.unlock();
                }
                return toResult(failed);
            }
            installer.unlock();
        }
        return toResult(result);
    }

    /** Copies the file into Download/PES18 through MediaStore; returns an error text or null on success. */
    public static String exportToMediaStore(Context context, File file) {
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("_display_name", file.getName());
        values.put("mime_type", "application/zip");
        values.put("relative_path", "Download/PES18");
        values.put("is_pending", Integer.valueOf(1));
        Uri uri;
        try {
            uri = resolver.insert(collection, values);
        } catch (Throwable e) {
            return describeStorageError(context, e);
        }
        // insert may return null without throwing; that gets its own message instead of the
        // storage-error text.
        if (uri == null) {
            return context.getString(2131558500, "Downloads did not accept the file");
        }
        try {
            // A null output stream is turned into an exception so it takes the same path as a copy
            // failure: the half-made row is deleted.
            OutputStream output = resolver.openOutputStream(uri);
            if (output == null) {
                throw new IllegalStateException("the new file could not be opened");
            }
            try (OutputStream out = output; FileInputStream input = new FileInputStream(file)) {
                ByteStreamsKt.copyTo(input, out, 8192);
            }
            ContentValues done = new ContentValues();
            done.put("is_pending", Integer.valueOf(0));
            resolver.update(uri, done, null, null);
            return null;
        } catch (Throwable e) {
            try {
                // Deleting the row on failure means no partial file stays visible in Downloads; a
                // failed delete is ignored.
                resolver.delete(uri, null, null);
            } catch (Throwable ignored) {}
            return describeStorageError(context, e);
        }
    }

    /** Pre-MediaStore variant: copies the file into the public Downloads/PES18 folder. */
    public static String copyToDownloadsFolder(Context context, File file) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "PES18");
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return context.getString(2131558500, "the Downloads folder could not be created");
            }
            // The copy goes to a ".part" file first and is renamed only after it completes, so a
            // partial copy never carries the final name.
            File part = new File(folder, file.getName() + ".part");
            try {
                try (FileInputStream input = new FileInputStream(file);
                        FileOutputStream output = new FileOutputStream(part)) {
                    ByteStreamsKt.copyTo(input, output, 8192);
                }
                // A failed rename removes the .part file and reports the rename failure; a failed
                // copy removes it in the catch below.
                if (!part.renameTo(new File(folder, file.getName()))) {
                    part.delete();
                    return context.getString(2131558500, "the copy could not be renamed");
                }
                return null;
            } catch (Throwable e) {
                try {
                    part.delete();
                } catch (Throwable ignored) {}
                return describeStorageError(context, e);
            }
        }
        return context.getString(2131558501);
    }

    /** Walks the patch archive, classifies every STFS package and builds the install plan. */
    public static PatchPlan scanPatch(ArchiveSource archive, long minimumWorkerHeapBytes) {
        try {
            Context context = appContext;
            if (context == null) {
                throw new IllegalStateException("PatchesRepository.init(context) was not called");
            }
            File scratchDir = new File(context.getCacheDir(), "patch-scan");
            // Streamed saves are spilled under cache/patch-scan. Every temp file is recorded in
            // temps, which are deleted when the walk ends, on success and on failure.
            CompositeHolder spill = new CompositeHolder(13, scratchDir);
            ArrayList<File> temps = new ArrayList<>();
            // Keyed by inner name in lower case so "Data.cpk" and "data.CPK" collide.
            // LinkedHashMap keeps the archive order for entries sorting equally.
            LinkedHashMap<String, CpkCandidate> cpks = new LinkedHashMap<>();
            ArrayList<SaveCandidate> saves = new ArrayList<>();
            ArrayList<SkippedItem> skipped = new ArrayList<>();
            ArrayList<String> warnings = new ArrayList<>();
            DpCandidate dpFileList = null;
            // Set when an entry path has the title segment, or when a package outside it carries
            // the same title id. Without either the scan fails with WRONG_TITLE.
            boolean sawTitleContent = false;
            try {
                ArchiveEntryReader reader = archive.openEntryReader();
                try {
                    while (true) {
                        PatchSourceEntry entry = reader.next();
                        if (entry == null) {
                            break;
                        }
                        if (entry.isDirectory) {
                            continue;
                        }
                        boolean inside = CompositeHolder.pathContainsSegment(entry.path(), "4A3007D3");
                        if (inside) {
                            sawTitleContent = true;
                        }
                        InputStream stream;
                        try {
                            stream = reader.openStream();
                        } catch (Throwable e) {
                            if (e instanceof ArchiveException) {
                                throw CompositeHolder.toSourceError((ArchiveException) e);
                            }
                            throw e;
                        }
                        try {
                            // Entries under the title folder read up to 131072 bytes at once.
                            // Others read only 1024 until their header shows they belong to this
                            // title.
                            byte[] head = CompositeHolder.readBytes(stream, inside ? 131072 : 1024);
                            boolean stfs;
                            if (head.length >= 4) {
                                String magic = new String(head, 0, 4, StandardCharsets.ISO_8859_1);
                                // Only entries starting with one of the three four-character STFS
                                // signatures are parsed; anything else, including entries under
                                // four bytes, is skipped with a reason.
                                stfs = magic.equals("CON ") || magic.equals("LIVE") || magic.equals("PIRS");
                            } else {
                                stfs = false;
                            }
                            if (!stfs) {
                                skipped.add(new SkippedItem(entry.path(), entry.size(),
                                        inside ? "not an STFS package" : "outside 4A3007D3"));
                                continue;
                            }
                            // Outside the title folder, checks run in order: profile path segment,
                            // ContentCache.pkg name, content type (needs 840 header bytes), then
                            // title id (needs 868). The first match decides the skip reason.
                            if (!inside) {
                                String path = entry.path();
                                String fileName = StringsKt.substringAfterLast(path, '/', path);
                                if (CompositeHolder.pathContainsSegment(entry.path(), "FFFE07D1")) {
                                    skipped.add(new SkippedItem(entry.path(), entry.size(), "Xbox profile container"));
                                    continue;
                                }
                                if (fileName.equalsIgnoreCase("ContentCache.pkg")) {
                                    skipped.add(new SkippedItem(entry.path(), entry.size(), "content cache"));
                                    continue;
                                }
                                if (head.length >= 840) {
                                    // Reads the 32-bit big-endian value at offset 836. Three
                                    // values are skipped, each with the reason written beside it.
                                    long contentType = ByteUtils.readUint32BE(head, 836);
                                    if (contentType == 720896L) {
                                        skipped.add(new SkippedItem(entry.path(), entry.size(), "title update"));
                                        continue;
                                    }
                                    if (contentType == 65536L) {
                                        skipped.add(new SkippedItem(entry.path(), entry.size(),
                                                "Xbox profile container"));
                                        continue;
                                    }
                                    if (contentType == 262144L) {
                                        skipped.add(new SkippedItem(entry.path(), entry.size(), "content cache"));
                                        continue;
                                    }
                                }
                                if (head.length < 868) {
                                    skipped.add(new SkippedItem(entry.path(), entry.size(),
                                            "truncated package outside 4A3007D3"));
                                    continue;
                                }
                                long titleId = ByteUtils.readUint32BE(head, 864);
                                // The title id is the 32-bit big-endian value at offset 864. A
                                // mismatch is reported in upper-case hex: id 305419896 gives
                                // "another title (0x12345678)".
                                if (titleId != 1244661715L) {
                                    String hex = Long.toString(titleId, 16).toUpperCase(Locale.US);
                                    skipped.add(new SkippedItem(entry.path(), entry.size(),
                                            "another title (0x" + hex + ")"));
                                    continue;
                                }
                                // a package of this title outside the title folder: read the rest of the header
                                int missing = 131072 - head.length;
                                if (missing > 0) {
                                    byte[] rest = CompositeHolder.readBytes(stream, missing);
                                    int length = head.length;
                                    int restLength = rest.length;
                                    head = Arrays.copyOf(head, length + restLength);
                                    System.arraycopy(rest, 0, head, length, restLength);
                                }
                                sawTitleContent = true;
                            }
                            StfsPackage stfsPackage;
                            try {
                                // The header is parsed from the bytes in memory only. An
                                // StfsException becomes a parse error that names the entry path.
                                CompositeHolder data = new CompositeHolder(12, head);
                                StfsHeader header = PatchSupport.parseStfsHeader(data);
                                stfsPackage = new StfsPackage(data, header);
                            } catch (Throwable e) {
                                if (e instanceof StfsException) {
                                    throw CompositeHolder.toParseError(entry.path(), (StfsException) e);
                                }
                                throw e;
                            }
                            CandidateResult item = CompositeHolder.identifyContainer(stfsPackage, entry);
                            if (item instanceof Cpk) {
                                CpkCandidate cpk = ((Cpk) item).candidate;
                                String key = cpk.innerName.toLowerCase(Locale.US);
                                // put returns the previous value for the same lower-cased key, so
                                // a second CPK with the same name in any case stops the scan.
                                if (cpks.put(key, cpk) != null) {
                                    throw new PatchException(app.archive.FailureKind.DUPLICATE_CPK,
                                            "the patch contains two CPKs named " + cpk.innerName);
                                }
                            } else if (item instanceof DpFileListItem) {
                                // A second DpFileList stops the scan, and the error names the
                                // source paths of both.
                                if (dpFileList != null) {
                                    throw new PatchException(app.archive.FailureKind.DUPLICATE_DPFILELIST,
                                            "the patch contains more than one DpFileList.bin (" + dpFileList.sourcePath
                                                    + " and " + ((DpFileListItem) item).candidate.sourcePath + ")");
                                }
                                dpFileList = ((DpFileListItem) item).candidate;
                            } else if (!(item instanceof SaveItem)) {
                                if (!(item instanceof SkipItem)) {
                                    throw new NoWhenBranchMatchedException();
                                }
                                skipped.add(new SkippedItem(entry.path(), entry.size(), ((SkipItem) item).reason));
                            } else {
                                DirectoryKind payload = ((SaveItem) item).slot;
                                File file = entry.file;
                                SaveCandidate save;
                                if (file != null) {
                                    // Entries backed by a real file are hashed straight from that
                                    // file, with no copy.
                                    save = CompositeHolder.readSaveContainer(file, entry, payload, PatchSupport.sha256Hex(file));
                                } else {
                                    long size = entry.size();
                                    // A negative size means the archive does not know it; without
                                    // a size the limit below cannot be checked, so the scan fails.
                                    if (size < 0L) {
                                        throw new PatchException(app.archive.FailureKind.UNSUPPORTED, entry.path()
                                                + ": save CON size is unknown; cannot decide whether it is safe to copy");
                                    }
                                    // Streamed saves above 67108864 bytes are refused, because the
                                    // whole save would have to be spilled to a temp file first.
                                    if (entry.size() > 67108864L) {
                                        throw new PatchException(app.archive.FailureKind.UNSUPPORTED, entry.path() + " is "
                                                + entry.size()
                                                + " bytes; the scanner reads saves up to 67108864 bytes. Extract the patch to a folder and scan it there.");
                                    }
                                    // streamed entry: spill the save to a temp file so it can be hashed and copied later
                                    Pair spilled = spill.copyToScratchFile(head, stream, temps);
                                    save = CompositeHolder.readSaveContainer((File) spilled.getFirst(), entry, payload, (String) spilled.getSecond());
                                }
                                saves.add(save);
                            }
                        } finally {
                            // Each entry's stream is closed before the next entry is read; a close
                            // error is ignored so it cannot hide the real outcome.
                            try {
                                stream.close();
                            } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable e) {
                    // The reader is closed on error as well as after the last entry; the original
                    // exception is then rethrown.
                    reader.close();
                    throw e;
                }
                reader.close();
            } catch (Throwable e) {
                // Temp files go on failure too. ArchiveException is converted to a source error
                // here too, for exceptions raised outside the openStream call.
                for (File temp : temps) {
                    try {
                        temp.delete();
                    } catch (Throwable ignored) {}
                }
                if (e instanceof ArchiveException) {
                    throw CompositeHolder.toSourceError((ArchiveException) e);
                }
                throw e;
            }
            for (File temp : temps) {
                try {
                    temp.delete();
                } catch (Throwable e) {}
            }
            if (!sawTitleContent) {
                throw new PatchException(app.archive.FailureKind.WRONG_TITLE,
                        "no content under title 4A3007D3 was found in " + archive.name(), null);
            }
            // With no DpFileList, exactly one CPK gets its own error. Zero CPKs or several CPKs
            // get the general NO_DPFILELIST error.
            if (dpFileList == null) {
                if (cpks.size() == 1) {
                    throw new PatchException(app.archive.FailureKind.SINGLE_CPK_WITHOUT_LIST,
                            "the patch contains one CPK but no DpFileList.bin; a single CPK cannot be ordered against a patch list",
                            null);
                }
                throw new PatchException(app.archive.FailureKind.NO_DPFILELIST, "no DpFileList.bin was found under 4A3007D3",
                        null);
            }
            // Every name in the list must match a scanned CPK, ignoring case, or the scan fails. A
            // repeated name only warns, and its later priority replaces the earlier one.
            HashMap<String, Integer> priorities = new HashMap<>();
            for (Object listedItem : dpFileList.entries) {
                DpFileListEntry listed = (DpFileListEntry) listedItem;
                String key = listed.name.toLowerCase(Locale.US);
                CpkCandidate cpk = cpks.get(key);
                if (cpk == null) {
                    throw new PatchException(app.archive.FailureKind.MISSING_LISTED_CPK, "DpFileList.bin references "
                            + listed.name + ", but no CPK with that inner name was found", null);
                }
                if (priorities.put(key, listed.priority) != null) {
                    warnings.add("DpFileList.bin lists " + listed.name + " more than once");
                }
                // Matching is case-insensitive but a different spelling warns: a list entry
                // "Data.cpk" against inner name "data.cpk" adds one warning.
                if (!cpk.innerName.equalsIgnoreCase(listed.name)) {
                    warnings.add("DpFileList.bin spells " + listed.name + "; the CPK inner name is " + cpk.innerName);
                }
            }
            Collection<CpkCandidate> candidates = cpks.values();
            ArrayList<PlannedCpk> plannedCpks = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(candidates, 10));
            for (CpkCandidate cpk : candidates) {
                String key = cpk.innerName.toLowerCase(Locale.US);
                boolean listed = priorities.containsKey(key);
                Integer priority = priorities.get(key);
                // CPKs missing from the list keep a null priority and listed=false; they are still
                // planned.
                plannedCpks.add(new PlannedCpk(cpk.innerName, cpk.sourcePath, cpk.outerSize, cpk.size, cpk.blocks,
                        cpk.startBlock, cpk.consecutive, cpk.variant, priority, listed));
            }
            // CPKs are ordered by the two keys Transform(19) and Transform(20), compared in that
            // order.
            Function1[] cpkKeys = {new Transform(19), new Transform(20)};
            List cpkOrder = CollectionsKt.sortedWith(plannedCpks, ComparisonsKt.compareBy(cpkKeys));
            boolean allListed = true;
            for (Object planned : cpkOrder) {
                if (!((PlannedCpk) planned).listed) {
                    allListed = false;
                    break;
                }
            }
            // Unlisted CPKs add one warning naming them all; they are still extracted.
            if (!allListed) {
                ArrayList<PlannedCpk> unlisted = new ArrayList<>();
                for (Object planned : cpkOrder) {
                    if (!((PlannedCpk) planned).listed) {
                        unlisted.add((PlannedCpk) planned);
                    }
                }
                warnings.add("CPK(s) not referenced by DpFileList.bin: "
                        + CollectionsKt.joinToString(unlisted, ", ", "", "", -1, "...", new Transform(21))
                        + " (still extracted; the game may enumerate the folder)");
            }
            // Checks list order only. Priorities 5, 3, 3 warn at the second 3, and the loop stops
            // after the first warning.
            DpFileListEntry previous = null;
            for (Object listedItem : dpFileList.entries) {
                DpFileListEntry current = (DpFileListEntry) listedItem;
                if (previous != null && previous.priority <= current.priority) {
                    warnings.add("DpFileList.bin priorities are not strictly descending");
                    break;
                }
                previous = current;
            }
            // Saves are grouped by outer SHA-256 in lower case, so byte-identical packages fall
            // into the same group whatever their path.
            LinkedHashMap<String, List<SaveCandidate>> byOuterHash = new LinkedHashMap<>();
            for (SaveCandidate save : saves) {
                String key = save.outerSha256.toLowerCase(Locale.US);
                List<SaveCandidate> group = byOuterHash.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    byOuterHash.put(key, group);
                }
                group.add(save);
            }
            ArrayList<SaveCandidate> uniqueSaves = new ArrayList<>();
            ArrayList<DuplicateSave> duplicates = new ArrayList<>();
            app.archive.FailureKind conflicting = app.archive.FailureKind.CONFLICTING_SAVES;
            for (Map.Entry<String, List<SaveCandidate>> group : byOuterHash.entrySet()) {
                List<SaveCandidate> copies = group.getValue();
                ArrayList<DirectoryKind> slots = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(copies, 10));
                for (SaveCandidate copy : copies) {
                    slots.add(copy.slot);
                }
                // Identical bytes claimed by two different slots cannot be installed in both, so
                // the scan fails.
                if (CollectionsKt.distinct(slots).size() > 1) {
                    throw new PatchException(conflicting,
                            "one save package is named both EDIT00000000 and SYSTEM00000000", null);
                }
                Function1[] saveKeys = {new Transform(22), new Transform(23)};
                // Of identical copies, the first under the two keys Transform(22) and
                // Transform(23) is kept. The source paths of all copies are collected beside it.
                SaveCandidate chosen = (SaveCandidate) CollectionsKt.first(CollectionsKt.sortedWith(copies, ComparisonsKt.compareBy(saveKeys)));
                ArrayList<String> innerHashes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(copies, 10));
                for (SaveCandidate copy : copies) {
                    innerHashes.add(copy.sourcePath);
                }
                // With more than one copy the others are recorded as a DuplicateSave and one
                // warning names the kept path; a single copy adds neither.
                if (innerHashes.size() > 1) {
                    ArrayList<String> others = new ArrayList<>();
                    for (String hash : innerHashes) {
                        if (!Objects.equals(hash, chosen.sourcePath)) {
                            others.add(hash);
                        }
                    }
                    duplicates.add(new DuplicateSave(chosen.slot, chosen.outerSha256, chosen.sourcePath, others));
                    warnings.add(chosen.slot.value + " appears " + innerHashes.size()
                            + " times with the same SHA-256; using " + chosen.sourcePath);
                }
                // The kept candidate is rebuilt with the full list of copy paths in its last
                // field.
                uniqueSaves.add(new SaveCandidate(chosen.slot, chosen.sourcePath, chosen.outerSize,
                        chosen.outerSha256, chosen.dataBinSize, chosen.dataBinSha256, chosen.payload, chosen.dataInfName,
                        chosen.dataPngSize, innerHashes));
            }
            LinkedHashMap<DirectoryKind, List<SaveCandidate>> bySlot = new LinkedHashMap<>();
            for (SaveCandidate save : uniqueSaves) {
                List<SaveCandidate> group = bySlot.get(save.slot);
                if (group == null) {
                    group = new ArrayList<>();
                    bySlot.put(save.slot, group);
                }
                group.add(save);
            }
            // After deduplication, two different saves left in one slot is a conflict, because a
            // slot holds one save.
            for (Map.Entry<DirectoryKind, List<SaveCandidate>> group : bySlot.entrySet()) {
                DirectoryKind slot = group.getKey();
                List<SaveCandidate> value = group.getValue();
                if (value.size() > 1) {
                    throw new PatchException(conflicting, "the patch contains " + value.size() + " different "
                            + slot.value + " saves (" + CollectionsKt.joinToString(value, ", ", "", "", -1, "...", new Transform(24))
                            + "); only one can be installed", null);
                }
            }
            // Saves are ordered by SortComparator(24) before being turned into planned saves.
            List sortedSaves = CollectionsKt.sortedWith(uniqueSaves, new SortComparator(24));
            ArrayList<PlannedSave> plannedSaves = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedSaves, 10));
            for (Object item : sortedSaves) {
                SaveCandidate save = (SaveCandidate) item;
                DirectoryKind slot = save.slot;
                plannedSaves.add(new PlannedSave(slot, save.sourcePath, slot.value, save.outerSize, save.outerSha256,
                        save.dataBinSize, save.dataBinSha256, save.payload, save.dataInfName, save.dataPngSize, save.copies));
            }
            PlannedDpFileList plannedList = new PlannedDpFileList(dpFileList.sourcePath, dpFileList.innerName, dpFileList.size,
                    dpFileList.sha256, dpFileList.blocks, dpFileList.startBlock, dpFileList.consecutive, dpFileList.entries);
            // byte totals saturate at Long.MAX_VALUE instead of overflowing
            long cpkBytes = 0L;
            for (Object item : cpkOrder) {
                long size = ((PlannedCpk) item).size;
                try {
                    cpkBytes = Math.addExact(cpkBytes, size);
                } catch (ArithmeticException e) {
                    cpkBytes = Long.MAX_VALUE;
                }
            }
            long saveBytes = 0L;
            for (PlannedSave save : plannedSaves) {
                long size = save.outerSize;
                try {
                    saveBytes = Math.addExact(saveBytes, size);
                } catch (ArithmeticException e) {
                    saveBytes = Long.MAX_VALUE;
                }
            }
            // saveOuterBytes sums dataBinSize, while saveBytes above sums outerSize; both are
            // passed on to the plan.
            long saveOuterBytes = 0L;
            for (PlannedSave save : plannedSaves) {
                long size = save.dataBinSize;
                try {
                    saveOuterBytes = Math.addExact(saveOuterBytes, size);
                } catch (ArithmeticException e) {
                    saveOuterBytes = Long.MAX_VALUE;
                }
            }
            long dpBytes = plannedList.size;
            long payloadBytes = Long.MAX_VALUE;
            try {
                payloadBytes = Math.addExact(saveBytes, dpBytes);
            } catch (ArithmeticException e) {}
            long installBytes = Long.MAX_VALUE;
            try {
                installBytes = Math.addExact(cpkBytes, payloadBytes);
            } catch (ArithmeticException e) {}
            // A negative archive size is treated as 0. totalBytes is the source size plus install
            // bytes plus the worker heap allowance.
            long sourceBytes = Math.max(archive.size(), 0L);
            long workerBytes = Math.max(minimumWorkerHeapBytes, 0L);
            long installAndWorker = Long.MAX_VALUE;
            try {
                installAndWorker = Math.addExact(installBytes, workerBytes);
            } catch (ArithmeticException e) {}
            long totalBytes = Long.MAX_VALUE;
            try {
                totalBytes = Math.addExact(sourceBytes, installAndWorker);
            } catch (ArithmeticException e) {}
            String title = archive.name();
            // A blank archive name becomes "PATCH". Only non-folder sources lose their last
            // extension: "patch.v2.zip" shows as "patch.v2", while a folder named "a.b" stays
            // "a.b".
            if (StringsKt.isBlank(title)) {
                title = "PATCH";
            }
            String displayName = archive.getFormat() != ArchiveFormat.FOLDER ? StringsKt.substringBeforeLast(title, ".", title) : title;
            return new PatchPlan(displayName, archive.format(), archive.name(), cpkOrder, plannedList, plannedSaves,
                    duplicates, skipped, warnings, cpkBytes, saveOuterBytes, plannedList.size, saveBytes, payloadBytes,
                    installBytes, sourceBytes, workerBytes, totalBytes);
        } catch (Throwable thrown) {
            // sneakyThrow rethrows checked exceptions unchanged without declaring them, so callers
            // see the original type.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Hashes the file in 1 MiB reads, stopping at the first read that returns 0 or less. The
     * digest bytes are rendered by Transform(5) and joined with no separator.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[1048576];
            while (true) {
                int read = stream.read(buffer);
                if (read <= 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        }
        return ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", new Transform(5));
    }

    /** Zips the capture folder and offers it through the share sheet. */
    public static boolean shareFolder(Context context, File folder) {
        File zip = null;
        try {
            zip = zipFolder(folder);
        } catch (Throwable e) {}
        if (zip == null) {
            return false;
        }
        // The zip lies beside the capture folder, so the FileProvider authority
        // "<package>.captures" must cover that location or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".captures", zip);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("application/zip");
        intent.putExtra("android.intent.extra.STREAM", uri);
        intent.putExtra("android.intent.extra.SUBJECT", "PES18 capture " + folder.getName());
        // The read grant travels with the chooser to whichever app the user picks; without it the
        // receiver cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(2131558470));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
        return true;
    }

    /**
     * A 13sp label with 10dp top padding that separates it from the control above.
     */
    public static final TextView makeLabel(Activity activity, float density, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(13.0F);
        view.setPadding(0, dp(10, density), 0, 0);
        return view;
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 is 27.5, which becomes 28.
     */
    public static final int dp(int value, float density) {
        return MathKt.roundToInt(value * density);
    }

    /**
     * Copies a settings draft into the views. The render scale bar maps scale 1–3 to progress 0–2,
     * and quality uses steps of 5 from 50, so 75 becomes 5. fps uses steps of 5 from 30, so 60
     * becomes 6. tiers and buttons are parallel by index, and buttons must hold at least
     * tiers.length entries.
     */
    public static final void bindSettings(TextView qualityLabel, Activity activity, SettingsDraft settings,
            TextView fpsLabel, TextView scaleLabel, SeekBar scaleBar, SeekBar qualityBar, SeekBar fpsBar,
            SwitchCompat multisamplingSwitch, SwitchCompat fsrSwitch, SwitchCompat heatSwitch,
            SwitchCompat loadScaleSwitch, SwitchCompat crowdSwitch, PerformanceTier[] tiers, ArrayList buttons) {
        qualityLabel.setText(activity.getString(2131558843, Integer.valueOf(settings.sceneScale)));
        fpsLabel.setText(activity.getString(2131558834, Integer.valueOf(settings.fpsLimit)));
        scaleLabel.setText(activity.getString(2131558842, Integer.valueOf(settings.renderScale)));
        scaleBar.setProgress(settings.renderScale - 1);
        // The scene quality bar is usable only at render scale 1; at higher scales it keeps its
        // value but is disabled.
        qualityBar.setEnabled(settings.renderScale == 1);
        qualityBar.setProgress((settings.sceneScale - 50) / 5);
        fpsBar.setProgress((settings.fpsLimit - 30) / 5);
        multisamplingSwitch.setChecked(settings.multisampling);
        fsrSwitch.setChecked(settings.fsr);
        heatSwitch.setChecked(settings.heatScale);
        loadScaleSwitch.setChecked(settings.loadScale);
        crowdSwitch.setChecked(settings.crowd);
        int index = 0;
        for (PerformanceTier tier : tiers) {
            ((RadioButton) buttons.get(index)).setChecked(Objects.equals(settings.preset, tier.name()));
            index++;
        }
    }

    /**
     * A switch with 6dp padding above and below.
     */
    public static final SwitchCompat makeSwitch(Activity activity, float density, String text) {
        SwitchCompat toggle = new SwitchCompat(activity, null);
        toggle.setText(text);
        toggle.setPadding(0, dp(6, density), 0, dp(6, density));
        return toggle;
    }

    /** A manual change (not one made while applying a tier) turns the preset into CUSTOM. */
    public static final void clearPresetSelection(Ref.BooleanRef applyingTier, SettingsDraft settings, ArrayList buttons) {
        // applyingTier is true while a tier is being applied, so the control changes made by that
        // tier do not reset the preset.
        if (!applyingTier.element) {
            settings.preset = "CUSTOM";
            for (Object button : buttons) {
                ((RadioButton) button).setChecked(false);
            }
        }
    }

    /**
     * With no zip, an error dialog shows done.error or a fallback string. With a zip, the dialog
     * shows its path and size, with an action button bound to DialogActionListener(6, zip).
     */
    public static final void showResultDialog(Activity activity, InstallDone done) {
        File zip = done.zipFile;
        if (zip == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String error = done.error;
            if (error == null) {
                error = activity.getString(2131558944);
            }
            String message = activity.getString(2131558504, error);
            builder.setMessage(message);
            builder.setPositiveButton(2131558490, null);
            builder.show();
            return;
        }
        Object[] args = new Object[1];
        String size = Formatter.formatFileSize(activity, done.bytes);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        args[0] = zip.getAbsolutePath() + " (" + size + ")";
        String message = activity.getString(2131558483, args);
        builder.setMessage(message);
        builder.setPositiveButton(2131558903, new DialogActionListener(activity, 6, zip));
        builder.setNeutralButton(2131558465, null);
        builder.setNegativeButton(2131558490, null);
        AlertDialog dialog = builder.create();
        // The show listener is set before show() so it runs when this dialog first appears.
        dialog.setOnShowListener(new DialogShowListener(dialog, activity, zip, 1));
        dialog.show();
    }

    public static String formatByteSize(long bytes) {
        // Examples: 1572864 gives "1.5 MB", 1536 gives "1 KB" (the shift truncates), 1023 gives
        // "1023 B".
        return bytes >= 1048576L
                ? String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
                : bytes >= 1024L ? String.format(Locale.US, "%d KB", Long.valueOf(bytes >> 10))
                : bytes + " B";
    }

    /**
     * A missing path counts 0 and a file its own length. Directories are walked top-down and the
     * lengths of entries kept by Transform(12) are added up.
     */
    public static long folderSize(File file) {
        long total = 0L;
        if (!file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        FileTreeWalk walk = FilesKt.walk(file, FileWalkDirection.TOP_DOWN);
        Sequence files = SequencesKt.filter(walk, new Transform(12));
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            total += ((File) iterator.next()).length();
        }
        return total;
    }

    /**
     * A missing or unreadable file gives a record flagged false with empty strings, time 0 and
     * both byte counts -1. Each key is looked up as "install.<key>" first through
     * getInstallProperty.
     */
    public static final InstallRecord readInstallProgress(File file) {
        Properties properties = loadProperties(file);
        if (properties == null) {
            return new InstallRecord(false, "", 0L, "", "", -1L, -1L);
        }
        String idText = getInstallProperty(properties, "id");
        String id = idText == null ? "" : idText;
        String updatedText = getInstallProperty(properties, "updatedAt");
        Long parsed;
        long updatedAt;
        // Unparsable or missing numbers fall back: updatedAt to 0, and processed and total bytes
        // to -1. "processedBytes=abc" therefore reads as -1.
        if (updatedText != null && (parsed = StringsKt.toLongOrNull(updatedText)) != null) {
            updatedAt = parsed;
        } else {
            updatedAt = 0L;
        }
        String phaseText = getInstallProperty(properties, "phase");
        String phase = phaseText == null ? "" : phaseText;
        String fileText = getInstallProperty(properties, "file");
        String current = fileText == null ? "" : fileText;
        String processedText = getInstallProperty(properties, "processedBytes");
        long processed;
        if (processedText != null && (parsed = StringsKt.toLongOrNull(processedText)) != null) {
            processed = parsed;
        } else {
            processed = -1L;
        }
        String totalText = getInstallProperty(properties, "totalBytes");
        long total;
        if (totalText != null && (parsed = StringsKt.toLongOrNull(totalText)) != null) {
            total = parsed;
        } else {
            total = -1L;
        }
        return new InstallRecord(true, id, updatedAt, phase, current, processed, total);
    }

    /**
     * Without a game folder every estimate is 0. Otherwise the backup mode's ordinal picks the
     * backup action, so BackupMode's constant order must match these three cases.
     */
    public static InstallSpace estimateSpace(PatchPlan plan, InstallSelection selection, BackupMode policy,
            PatchImportActivity activity) {
        File gameFolder = getGameFolder(activity);
        if (gameFolder == null) {
            return new InstallSpace(0L, 0L, 0L, 0L, 0L, 0L);
        }
        PatchInstaller installer = new PatchInstaller(gameFolder);
        BackupAction action;
        switch (policy.ordinal()) {
            case 0:
                action = BackupAction.KEEP;
                break;
            case 1:
                action = BackupAction.FREE_OLD;
                break;
            case 2:
                action = BackupAction.NONE;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return installer.estimateSpace(plan, selection, action);
    }

    /**
     * Applies the tier's preset values. lowMemory is always switched off and heatScale on,
     * whatever the tier. The preset name is written last.
     */
    public static void applyTier(GameSettings prefs, PerformanceTier tier) {
        GraphicsPreset preset = settingsForTier(tier);
        prefs.setSceneScale(preset.sceneScalePercent);
        SharedPreferences store = prefs.preferences;
        // Each value goes through its own edit and apply; the writes are queued separately, not as
        // one batch.
        store.edit().putBoolean("multisampling", preset.multisampling).apply();
        store.edit().putBoolean("fsr", preset.fsr).apply();
        prefs.setFpsLimit(preset.fpsLimit);
        store.edit().putBoolean("lowMemory", false).apply();
        store.edit().putBoolean("heatScale", true).apply();
        store.edit().putBoolean("loadScale", preset.loadScale).apply();
        prefs.setPreset(tier.name());
    }

    /** Starts the main-thread heartbeat and the watcher thread once per process. */
    public static void startStallWatch(Context context) {
        // Only the check and the flag are synchronized; the second caller returns before seeding
        // the heartbeat.
        synchronized (stallWatchLock) {
            if (stallWatchStarted) {
                return;
            }
            stallWatchStarted = true;
        }
        Context applicationContext = context.getApplicationContext();
        lastHeartbeatMillis = SystemClock.uptimeMillis();
        Handler handler = new Handler(Looper.getMainLooper());
        // The first heartbeat task runs on the main looper 1 second later.
        handler.postDelayed(new HandlerTask(4, handler), 1000L);
        // Starts a daemon thread named "stall-watch", so it never keeps the process alive. A
        // priority of -1 leaves the default priority in place.
        ThreadsKt.thread(true, true, null, "stall-watch", -1, new StallMonitor(applicationContext));
    }

    /**
     * Lets the window draw behind the system bars, sets the bar icon style, and pads the content
     * view by the bar insets.
     */
    public static final void applyEdgeToEdge(AppCompatActivity activity, boolean lightBars) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        Window window = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        controller.setAppearanceLightStatusBars(lightBars);
        controller.setAppearanceLightNavigationBars(lightBars);
        View content = activity.findViewById(android.R.id.content);
        // The content view is padded by the system bars, so nothing is drawn under them.
        OnApplyWindowInsetsListener listener = (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        };
        ViewCompat.setOnApplyWindowInsetsListener(content, listener);
        // Requests a fresh insets pass so the padding applies now instead of at the next layout
        // change.
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Packs the patch source, selection and backup policy into extras for PatchInstallService and
     * starts it as a foreground service. Path, URI and tree URI are added only when present.
     */
    public static void startInstall(PatchImportActivity activity, PatchSourceSpec spec, InstallSelection selection,
            BackupMode policy) {
        Intent intent = new Intent(activity, PatchInstallService.class).setAction("patch_install.start");
        intent.putExtra("patch_source.kind", spec.kind.name());
        String path = spec.path;
        if (path != null) {
            intent.putExtra("patch_source.path", path);
        }
        Uri uri = spec.uri;
        if (uri != null) {
            intent.putExtra("patch_source.uri", uri);
        }
        Uri tree = spec.treeUri;
        if (tree != null) {
            intent.putExtra("patch_source.tree", tree);
        }
        intent.putExtra("patch_source.name", spec.displayName);
        String password = spec.password;
        if (password != null) {
            // An empty password is treated as none and no password extra is sent.
            if (password.length() <= 0) {
                password = null;
            }
            if (password != null) {
                intent.putExtra("patch_source.password", password);
            }
        }
        intent.putExtra("patch_install.patch", selection.patch);
        intent.putExtra("patch_install.edit", selection.editedData);
        intent.putExtra("patch_install.system", selection.system);
        intent.putExtra("patch_install.policy", policy.name());
        activity.startForegroundService(intent);
    }

    /**
     * Sums the on-disk size of each selected slot's folder under the game folder. Returns 0
     * without a context or game folder, and saturates at Long.MAX_VALUE.
     */
    public static long installedSize(InstallSelection selection, Context context) {
        long total = 0L;
        if (context == null) {
            return 0L;
        }
        File gameFolder = getGameFolder(context);
        if (gameFolder == null) {
            return 0L;
        }
        for (Object item : selection.selectedSlots()) {
            InstallSlot slot = (InstallSlot) item;
            long size = folderSize(new File(gameFolder, slot.path));
            try {
                total = Math.addExact(total, size);
            } catch (ArithmeticException e) {
                total = Long.MAX_VALUE;
            }
        }
        return total;
    }

    /** Collects what is installed now, the newest backups and whether the system save still matches. */
    public static InstalledDataState loadInstallState() {
        Context context = appContext;
        DataLayout absent = DataLayout.ABSENT;
        if (context == null) {
            // Without a context or game folder an empty state is returned, with layout ABSENT and
            // the installed flag false.
            return new InstalledDataState(null, null, null, null, false, false, null, false, false, 0L, absent);
        }
        File gameFolder = getGameFolder(context);
        if (gameFolder == null) {
            return new InstalledDataState(null, null, null, null, false, false, null, false, false, 0L, absent);
        }
        Properties installProperties;
        try {
            // A state file that cannot be read counts as empty, so every recorded value below is
            // treated as absent.
            installProperties = PatchSupport.readPatchState(gameFolder);
        } catch (Throwable e) {
            installProperties = new Properties();
        }
        InstallSlot patchSlot = InstallSlot.PATCH;
        File systemDir = new File(gameFolder, "dlc/SYSTEM00000000");
        PatchData patch = readPatchData(systemDir, installProperties);
        InstallSlot editSlot = InstallSlot.EDITED_DATA;
        EditedData edit = readEditSave(new File(gameFolder, "saves/EDIT00000000"), installProperties);
        File patchBackup = latestBackup(gameFolder, patchSlot);
        Patch previousPatch;
        if (patchBackup != null) {
            Properties backupProperties = PatchSupport.loadProperties(PatchSupport.propertiesFileFor(patchBackup));
            PatchData backupData = readPatchData(patchBackup, backupProperties);
            PatchData named;
            if (backupData == null) {
                named = null;
            } else {
                // The backup folder's modification date, or "" when unknown, fills any fallback
                // name.
                String modified = formatDate(patchBackup.lastModified());
                String name = backupProperties.getProperty("patch.name");
                if (name == null) {
                    // Without a recorded name the backup is named from its modification date, e.g.
                    // "Previous patch · modified 3 Mar 2024".
                    name = "Previous patch \u00b7 modified ".concat(modified);
                }
                String sourceProperty = backupProperties.getProperty("patch.source");
                String source = sourceProperty == null ? backupData.source : sourceProperty;
                String installedAt = formatInstalledAt(backupProperties, "patch.installedAt",
                        patchBackup.lastModified());
                named = new PatchData(name, source, installedAt, backupData.cpk, backupData.bytes,
                        backupData.entries, backupData.complete, backupData.fileName,
                        backupData.dpBytes, backupData.dpReadable, backupData.provenance, backupData.manifest,
                        backupData.dpSha256, backupData.sourceLabel, backupData.layout);
            }
            if (named != null) {
                previousPatch = new Patch(named);
            } else {
                previousPatch = null;
            }
        } else {
            previousPatch = null;
        }
        File editBackup = latestBackup(gameFolder, editSlot);
        Edit previousEdit;
        if (editBackup != null) {
            Properties backupProperties = PatchSupport.loadProperties(PatchSupport.propertiesFileFor(editBackup));
            EditedData backupEdit = readEditSave(editBackup, backupProperties);
            EditedData named;
            if (backupEdit == null) {
                named = null;
            } else {
                String modified = formatDate(editBackup.lastModified());
                String name = backupProperties.getProperty("edit.name");
                if (name == null) {
                    name = backupEdit.name;
                    // The generic name "Edit save" from readEditSave is replaced by the dated
                    // fallback, so a backup gets a more specific label; a real data.inf title is
                    // kept.
                    if (name.equals("Edit save")) {
                        name = null;
                    }
                    if (name == null) {
                        name = "Previous edit save \u00b7 modified ".concat(modified);
                    }
                }
                String installedAt = formatInstalledAt(backupProperties, "edit.installedAt",
                        editBackup.lastModified());
                named = new EditedData(name, installedAt, backupEdit.players, backupEdit.teams, backupEdit.bytes,
                        backupEdit.complete, backupEdit.fileName, backupEdit.version);
            }
            if (named != null) {
                previousEdit = new Edit(named);
            } else {
                previousEdit = null;
            }
        } else {
            previousEdit = null;
        }
        boolean journalExists = new File(gameFolder, "patch-journal.properties").isFile();
        String expectedHash = installProperties.getProperty("system.dataSha256");
        boolean systemMatches;
        // A missing or blank expected hash, or no data.bin, counts as no match.
        if (expectedHash != null) {
            if (StringsKt.isBlank(expectedHash)) {
                expectedHash = null;
            }
            File systemData;
            if (expectedHash != null
                    && (systemData = new File(gameFolder, "saves/SYSTEM00000000/data.bin")).isFile()) {
                String bytesText = installProperties.getProperty("system.bytes");
                Long expectedBytes;
                if (bytesText != null) {
                    expectedBytes = StringsKt.toLongOrNull(bytesText);
                } else {
                    expectedBytes = null;
                }
                // A recorded size that differs from the file decides the mismatch without hashing.
                if (expectedBytes != null && expectedBytes.longValue() != systemData.length()) {
                    systemMatches = false;
                } else if (systemData.length() > 8388608L) {
                    // too large to hash here; trust the size check
                    systemMatches = true;
                } else {
                    String actualHash;
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        byte[] buffer = new byte[65536];
                        try (FileInputStream stream = new FileInputStream(systemData)) {
                            while (true) {
                                int read = stream.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                digest.update(buffer, 0, read);
                            }
                        }
                        actualHash = HexUtil.toHex(digest.digest());
                    } catch (Throwable e) {
                        actualHash = null;
                    }
                    // Hex is compared ignoring case; a hashing error counts as a mismatch.
                    systemMatches = actualHash != null && actualHash.equalsIgnoreCase(expectedHash);
                }
            } else {
                systemMatches = false;
            }
        } else {
            systemMatches = false;
        }
        boolean installing = PatchInstaller.INSTALLING.get();
        // An install counts as pending when a journal or the lock file is on disk, even when no
        // install is running in this process.
        boolean pending = journalExists || new File(gameFolder, ".patch-install.lock").isFile();
        long systemBytes = folderSize(new File(gameFolder, "saves/SYSTEM00000000"));
        DataLayout layout = inspectPatchFolder(systemDir);
        return new InstalledDataState(patch, edit, previousPatch, previousEdit, systemMatches, true, gameFolder,
                installing, pending, systemBytes, layout);
    }

    /** Writes the last {@code maxBytes} of the file to {@code output}, starting at a line boundary. */
    public static long copyTail(File file, OutputStream output, int maxBytes, Function1 listener) throws IOException {
        if (maxBytes > 0 && file.isFile()) {
            LineWriter writer = new LineWriter(output, listener);
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                long start = Math.max(input.length() - maxBytes, 0L);
                // When the cut falls mid-file the copy starts after the next newline. In a
                // 10000-byte file with maxBytes 4096 the cut is at 5904, and a newline at 5950
                // moves the start to 5951. With no newline after the cut, the start stays at 5904.
                if (start > 0L) {
                    input.seek(start);
                    byte[] buffer = new byte[8192];
                    while (true) {
                        long pointer = input.getFilePointer();
                        int read = input.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        int index = 0;
                        while (index < read && buffer[index] != 10) {
                            index++;
                        }
                        if (index < read) {
                            start = 1L + (pointer + index);
                            break;
                        }
                    }
                }
                // Seeks back to the chosen start, because the newline scan moved the file pointer.
                input.seek(start);
                byte[] chunk = new byte[65536];
                while (true) {
                    int read = input.read(chunk);
                    if (read <= 0) {
                        break;
                    }
                    writer.writeChunk(chunk, read);
                }
            }
            // Pending bytes are flushed after the file is closed, so a last line without a
            // trailing newline is still written.
            writer.flushPending();
            return writer.written;
        }
        return 0L;
    }

    /**
     * A parseable timestamp in the property replaces the fallback. formatDate turns either into ""
     * when it is 0 or less.
     */
    public static String formatInstalledAt(Properties properties, String key, long fallback) {
        String property = properties.getProperty(key);
        if (property != null) {
            Long parsed = StringsKt.toLongOrNull(property);
            if (parsed != null) {
                fallback = parsed;
            }
        }
        return formatDate(fallback);
    }

    /**
     * Reads a number from the CPU's sysfs file, e.g. "1804800\n" gives 1804800. A missing file, an
     * unreadable file or non-numeric text gives 0.
     */
    public static long readCpuValue(int cpu, String name) {
        long value = 0L;
        try {
            value = Long.parseLong(
                    StringsKt.trim((CharSequence) FilesKt.readText(new File("/sys/devices/system/cpu/cpu" + cpu + "/" + name), StandardCharsets.UTF_8)).toString());
        } catch (Throwable e) {}
        return value;
    }

    /**
     * Reads up to the last 256 KiB from a line boundary, drops blank lines and keeps the last
     * maxLines. A non-positive maxLines or an empty read gives an empty list.
     */
    public static List readTailLines(File file, int maxLines) {
        List empty = Collections.emptyList();
        if (maxLines <= 0) {
            return empty;
        }
        String text = readLogTail(file, 262144);
        if (text.length() == 0) {
            return empty;
        }
        Iterable lines = StringsKt.lines(text);
        ArrayList<String> nonBlank = new ArrayList<>();
        for (Object line : lines) {
            if (!StringsKt.isBlank((String) line)) {
                nonBlank.add((String) line);
            }
        }
        return nonBlank.size() > maxLines ? CollectionsKt.takeLast(nonBlank, maxLines) : nonBlank;
    }

    /** Default on-screen controls; negative offsets are measured from the right or bottom edge. */
    public static ControlLayout defaultLayout(float width, float height) {
        // Positions use at least 320×240 so negative offsets stay on screen, but the layout keeps
        // the width and height it was given.
        float layoutWidth = Math.max(width, 320.0F);
        float layoutHeight = Math.max(height, 240.0F);
        float centerX = layoutWidth / 2.0F;
        ControlElement[] elements = new ControlElement[14];
        ControlKind stick = ControlKind.STICK;
        // Example of the fractions: "a" at x -110 on an 800-wide layout gives (800 - 110) / 800 =
        // 0.8625, and y -52 on 360 high gives 308 / 360 ≈ 0.856.
        elements[0] = element(layoutWidth, layoutHeight, "stick", stick, 0, "LS", 95.0F, -95.0F, 150.0F, 0.4F, 1024);
        ControlKind button = ControlKind.BUTTON;
        elements[1] = element(layoutWidth, layoutHeight, "a", button, 4096, "A", -110.0F, -52.0F, 68.0F, 0.0F, 1536);
        elements[2] = element(layoutWidth, layoutHeight, "b", button, 8192, "B", -52.0F, -110.0F, 68.0F, 0.0F, 1536);
        elements[3] = element(layoutWidth, layoutHeight, "x", button, 16384, "X", -168.0F, -110.0F, 68.0F, 0.0F, 1536);
        elements[4] = element(layoutWidth, layoutHeight, "y", button, 32768, "Y", -110.0F, -168.0F, 68.0F, 0.0F, 1536);
        ControlKind trigger = ControlKind.TRIGGER;
        ControlElement leftTrigger = element(layoutWidth, layoutHeight, "lt", trigger, 0, "LT", 44.0F, 76.0F, 56.0F,
                0.0F, 1536);
        ControlElement leftBumper = element(layoutWidth, layoutHeight, "lb", button, 256, "LB", 110.0F, 76.0F, 56.0F,
                0.0F, 1536);
        ControlElement rightBumper = element(layoutWidth, layoutHeight, "rb", button, 512, "RB", -110.0F, 76.0F,
                56.0F, 0.0F, 1536);
        ControlElement rightTrigger = element(layoutWidth, layoutHeight, "rt", trigger, 1, "RT", -44.0F, 76.0F, 56.0F,
                0.0F, 1536);
        ControlElement rightStick = element(layoutWidth, layoutHeight, "right_stick", stick, 1, "RS", -250.0F,
                -170.0F, 100.0F, 0.4F, 1024);
        // A defaults value of 512 sets only bit 0x200, so L3 and R3 get alpha 0.45 and start
        // hidden. The 1536 used for the face buttons sets both bits.
        ControlElement leftThumb = element(layoutWidth, layoutHeight, "l3", button, 64, "L3", 200.0F, -40.0F, 52.0F,
                0.0F, 512);
        ControlElement rightThumb = element(layoutWidth, layoutHeight, "r3", button, 128, "R3", -320.0F, -45.0F,
                52.0F, 0.0F, 512);
        // START and SELECT sit 60 right of and 40 left of the horizontal centre, taken from the
        // clamped width.
        ControlElement start = element(layoutWidth, layoutHeight, "start", button, 16, "START", centerX + 60.0F,
                37.0F, 54.0F, 0.75F, 1024);
        ControlElement back = element(layoutWidth, layoutHeight, "back", button, 32, "SELECT", centerX - 40.0F, 37.0F,
                54.0F, 0.75F, 1024);
        elements[5] = leftTrigger;
        elements[6] = leftBumper;
        elements[7] = rightBumper;
        elements[8] = rightTrigger;
        elements[9] = rightStick;
        elements[10] = leftThumb;
        elements[11] = rightThumb;
        elements[12] = start;
        elements[13] = back;
        ArrayList list = CollectionsKt.arrayListOf(elements);
        return new ControlLayout(list, width, height);
    }

    /**
     * Returns "" for a non-positive maxBytes, a missing file or a failed read; a partial read is
     * discarded, not returned.
     */
    public static String readLogTail(File file, int maxBytes) {
        String text = "";
        if (maxBytes > 0 && file.isFile()) {
            // The buffer starts at maxBytes capped at 64 KiB and grows past that if the tail is
            // longer.
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 65536));
            try {
                copyTail(file, output, maxBytes, null);
                text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (Throwable e) {}
        }
        return text;
    }

    /**
     * Builds one control; bit 0x200 of {@code defaults} selects the default alpha (0.45) and bit 0x400 the
     * visibility flag.
     */
    public static ControlElement element(float width, float height, String id, ControlKind kind, int code,
            String label, float x, float y, float size, float alpha, int defaults) {
        // Only bits 0x200 and 0x400 are read. A defaults value of 1024 keeps the given alpha and
        // makes the control visible, while 1536 sets both bits.
        float effectiveAlpha = (defaults & 0x200) != 0 ? 0.45F : alpha;
        // x and y become fractions of the layout size, counted from the far edge when negative.
        // size stays in dp and is not scaled.
        return new ControlElement(id, kind, code, label, (x >= 0.0F ? x : width + x) / width,
                (y >= 0.0F ? y : height + y) / height, size, effectiveAlpha, (defaults & 0x400) != 0);
    }

    /** Applies graphics settings passed along when the launcher restarts itself. */
    public static boolean consumeRelaunchExtras(Intent intent, GameSettings prefs) {
        // Removing the flag means the same intent is not applied again if it is delivered a second
        // time. True is returned whenever the flag was set, even without graphics extras.
        if (intent != null && intent.getBooleanExtra("pes17.relaunch", false)) {
            intent.removeExtra("pes17.relaunch");
            if (intent.hasExtra("gfx_scene")) {
                prefs.setSceneScale(intent.getIntExtra("gfx_scene", prefs.getSceneScale()));
                int renderScale = intent.getIntExtra("gfx_scale", prefs.getRenderScale());
                SharedPreferences store = prefs.preferences;
                // Each missing extra keeps the current value. The render scale is clamped, so 5 is
                // stored as 3 and 0 as 1.
                store.edit().putInt("renderScale", RangesKt.coerceIn(renderScale, 1, 3)).apply();
                boolean multisampling = intent.getBooleanExtra("gfx_msaa", store.getBoolean("multisampling", true));
                store.edit().putBoolean("multisampling", multisampling).apply();
                boolean fsr = intent.getBooleanExtra("gfx_fsr", store.getBoolean("fsr", false));
                store.edit().putBoolean("fsr", fsr).apply();
                prefs.setFpsLimit(intent.getIntExtra("gfx_fps", prefs.getFpsLimit()));
                boolean heatScale = intent.getBooleanExtra("gfx_heat", prefs.getHeatScale());
                store.edit().putBoolean("heatScale", heatScale).apply();
                boolean loadScale = intent.getBooleanExtra("gfx_loadscale", prefs.getLoadScale());
                store.edit().putBoolean("loadScale", loadScale).apply();
                boolean crowd = intent.getBooleanExtra("gfx_crowd", store.getBoolean("crowd", true));
                store.edit().putBoolean("crowd", crowd).apply();
                boolean lowMemory = intent.getBooleanExtra("gfx_lowmem", store.getBoolean("lowMemory", false));
                store.edit().putBoolean("lowMemory", lowMemory).apply();
                String preset = intent.getStringExtra("gfx_preset");
                // A missing preset extra keeps the stored preset.
                prefs.setPreset(preset == null ? prefs.getPreset() : preset);
            }
            return true;
        }
        return false;
    }

    /**
     * Deletes every backup of the slot under the install lock, reporting the size measured before
     * deletion as freed. A missing backup folder still succeeds.
     */
    public static OperationResult deleteBackup(Context context, InstallSlot slot) {
        if (SaveBackups.isGameRunning(context)) {
            return new OperationResult(FailureKind.GAME_RUNNING, "quit the game first");
        }
        File gameFolder = getGameFolder(context);
        if (gameFolder == null) {
            return new OperationResult(FailureKind.NO_GAME_FOLDER, "no game folder");
        }
        PatchInstaller installer = new PatchInstaller(gameFolder);
        InstallResult result;
        if (!gameFolder.isDirectory()) {
            result = new Failed(app.install.FailureKind.NO_GAME_FOLDER, "no game folder", true);
        } else if (!installer.tryLock()) {
            result = new Failed(app.install.FailureKind.BUSY, "another patch operation is running", true);
        } else {
            try {
                installer.ensureDirectories();
                File backups = new File(installer.backupDir, slot.label);
                long freed = PatchInstaller.sizeOf(backups);
                if (backups.exists() && !FilesKt.deleteRecursively(backups)) {
                    throw new IllegalStateException("cannot delete " + backups.getPath());
                }
                result = new Success(CollectionsKt.listOf(slot), freed, BackupAction.NONE);
            } catch (Throwable e) {
                Failed failed;
                try {
                    String message = e.getMessage();
                    failed = new Failed(app.install.FailureKind.IO, message == null ? e.toString() : message, true);
                } finally {
                    installer.unlock();
                }
                return toResult(failed);
            }
            installer.unlock();
        }
        return toResult(result);
    }

    /**
     * Returns null for a non-directory. The zip is written beside the folder as "<name>.zip",
     * replacing any file of that name.
     */
    public static File zipFolder(File folder) throws IOException {
        if (!folder.isDirectory()) {
            return null;
        }
        File zip = new File(folder.getParentFile(), folder.getName() + ".zip");
        try (ZipOutputStream output = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(zip), 8192))) {
            FileTreeWalk walk = FilesKt.walk(folder, FileWalkDirection.TOP_DOWN);
            Iterator files = SequencesKt.filter(walk, new Transform(1)).iterator();
            while (files.hasNext()) {
                File file = (File) files.next();
                // Entries are named "<folder>/<relative path>", so unzipping recreates the folder.
                // Files are filtered by Transform(1).
                String entryName = folder.getName() + "/" + FilesKt.relativeTo(file, folder).getPath();
                output.putNextEntry(new ZipEntry(entryName));
                try (FileInputStream input = new FileInputStream(file)) {
                    ByteStreamsKt.copyTo(input, output, 8192);
                }
                output.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Uses the captures folder under external files when that exists, otherwise under internal
     * files, and deletes only the .zip files there.
     */
    public static void clearCaptures(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        File[] files = new File(externalFilesDir == null ? context.getFilesDir() : externalFilesDir, "captures")
                .listFiles();
        if (files == null) {
            files = new File[0];
        }
        ArrayList<File> zips = new ArrayList<>();
        for (File file : files) {
            // The extension check is case-sensitive, so "a.ZIP" is kept. Capture folders
            // themselves are not touched.
            if (file.isFile() && StringsKt.substringAfterLast(file.getName(), '.', "").equals("zip")) {
                zips.add(file);
            }
        }
        for (File file : zips) {
            file.delete();
        }
    }

    /** Picks a performance tier from GPU model, fast CPU cores and RAM; the weakest of the three wins. */
    public static DeviceTierResult detectTier(Context context, GameSettings prefs) {
        String fingerprint = Build.FINGERPRINT;
        SharedPreferences store = prefs.preferences;
        String gpu;
        if (Objects.equals(store.getString("gpuNameBuild", null), fingerprint)) {
            gpu = store.getString("gpuName", null);
        } else {
            gpu = null;
        }
        if (gpu == null) {
            gpu = "";
            try {
                gpu = queryGlRenderer();
            } catch (Throwable e) {}
            if (gpu.length() > 0) {
                store.edit().putString("gpuNameBuild", fingerprint).putString("gpuName", gpu).apply();
            }
        }
        String soc = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE;
        Object systemService = context.getSystemService("activity");
        ActivityManager manager;
        if (systemService instanceof ActivityManager) {
            manager = (ActivityManager) systemService;
        } else {
            manager = null;
        }
        long ramMb;
        if (manager == null) {
            ramMb = 0L;
        } else {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            ramMb = memory.totalMem / 1048576;
        }
        // Starts from the processor count, which stays the fast-core count if neither capacities
        // nor frequencies can be read.
        int fastCores = Runtime.getRuntime().availableProcessors();
        if (fastCores < 1) {
            fastCores = 1;
        }
        IntRange capacityRange = RangesKt.until(0, fastCores);
        ArrayList<Long> capacities = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(capacityRange, 10));
        Iterator capacityCpus = capacityRange.iterator();
        while (capacityCpus.hasNext()) {
            capacities.add(Long.valueOf(readCpuValue(((IntIterator) capacityCpus).nextInt(), "cpu_capacity")));
        }
        boolean anyCapacity = false;
        for (Long capacity : capacities) {
            if (capacity.longValue() > 0L) {
                anyCapacity = true;
                break;
            }
        }
        if (anyCapacity) {
            // big cores: at least 60% of the largest capacity
            long maxCapacity = ((Number) CollectionsKt.maxOrThrow(capacities)).longValue();
            fastCores = 0;
            for (Long capacity : capacities) {
                if (capacity.longValue() >= 6 * maxCapacity / 10 && ++fastCores < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
        } else {
            // no capacity data: count cores reaching 85% of the highest max frequency
            IntRange frequencyRange = RangesKt.until(0, fastCores);
            ArrayList<Long> frequencies = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(frequencyRange, 10));
            Iterator frequencyCpus = frequencyRange.iterator();
            while (frequencyCpus.hasNext()) {
                frequencies.add(Long.valueOf(readCpuValue(((IntIterator) frequencyCpus).nextInt(), "cpufreq/cpuinfo_max_freq")));
            }
            long maxFrequency = ((Number) CollectionsKt.maxOrThrow(frequencies)).longValue();
            if (maxFrequency > 0L) {
                fastCores = 0;
                for (Long frequency : frequencies) {
                    // Threshold is 85% of the highest max frequency: with 3000000 it is 2550000.
                    // If every frequency reads 0 the count is left unchanged.
                    if (frequency.longValue() >= 85 * maxFrequency / 100 && ++fastCores < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
        }
        int cpuCount = Runtime.getRuntime().availableProcessors();
        IntIterator cpus = RangesKt.until(0, cpuCount < 1 ? 1 : cpuCount).iterator();
        if (!cpus.hasNext()) {
            throw new NoSuchElementException();
        }
        long maxFrequency = readCpuValue(cpus.nextInt(), "cpufreq/cpuinfo_max_freq");
        while (cpus.hasNext()) {
            long frequency = readCpuValue(cpus.nextInt(), "cpufreq/cpuinfo_max_freq");
            if (maxFrequency < frequency) {
                maxFrequency = frequency;
            }
        }
        // cpuinfo_max_freq is in kHz, so 2841600 becomes 2841 MHz. A value of 0 means unknown and
        // skips the frequency rule below.
        int maxFrequencyMhz = (int) (maxFrequency / 1000);
        DeviceSpecs info = new DeviceSpecs(gpu, soc, ramMb, fastCores, maxFrequencyMhz);
        String gpuName = gpu.toLowerCase(Locale.ROOT);
        MatchResult adreno = new Regex("adreno[^0-9]*(\\d{3})").find(gpuName, 0);
        PerformanceTier low = PerformanceTier.LOW;
        PerformanceTier high = PerformanceTier.HIGH;
        PerformanceTier medium = PerformanceTier.MEDIUM;
        PerformanceTier gpuTier;
        // For the first vendor pattern: models 730 and up and 650–709 are HIGH, 710–729 and
        // 640–649 are MEDIUM, and below 640 is LOW.
        if (adreno != null) {
            int model = Integer.parseInt(adreno.getGroupValues().get(1));
            if (model >= 730) {
                gpuTier = high;
            } else if (model < 710) {
                if (model >= 650) {
                    gpuTier = high;
                } else if (model < 640) {
                    gpuTier = low;
                } else {
                    gpuTier = medium;
                }
            } else {
                gpuTier = medium;
            }
        } else if (StringsKt.contains(gpuName, "immortalis", false) || StringsKt.contains(gpuName, "xclipse", false)) {
            gpuTier = high;
        } else {
            MatchResult mali = new Regex("mali-g(\\d{2,3})").find(gpuName, 0);
            if (mali == null) {
                if (StringsKt.contains(gpuName, "powervr", false)) {
                    gpuTier = low;
                } else {
                    gpuTier = null;
                }
            } else {
                // For this vendor the shader-core count comes from an "mc" or "mp" suffix, 0 if
                // absent. Models 710 and up are HIGH. Models 610–699, 77–99, 68, and 76 with at
                // least 5 cores are MEDIUM. Everything else, 700–709 included, is LOW.
                int model = Integer.parseInt(mali.getGroupValues().get(1));
                MatchResult shaderCoreMatch = new Regex("mc(\\d+)|mp(\\d+)").find(gpuName, 0);
                int shaderCores;
                if (shaderCoreMatch != null) {
                    String found = null;
                    for (Object group : CollectionsKt.drop(shaderCoreMatch.getGroupValues(), 1)) {
                        if (((String) group).length() > 0) {
                            found = (String) group;
                            break;
                        }
                    }
                    if (found != null) {
                        shaderCores = Integer.parseInt(found);
                    } else {
                        shaderCores = 0;
                    }
                } else {
                    shaderCores = 0;
                }
                if (model >= 710) {
                    gpuTier = high;
                } else if ((610 > model || model >= 700) && (model < 77 || model >= 100) && model != 68
                        && (model != 76 || shaderCores < 5)) {
                    gpuTier = low;
                } else {
                    gpuTier = medium;
                }
            }
        }
        int cores = info.fastCores;
        int frequencyMhz = info.fastestMHz;
        PerformanceTier cpuTier;
        // A known top frequency under 2000 MHz gives LOW. Otherwise 1–2 fast cores gives MEDIUM,
        // and anything else, including 0 cores, gives HIGH.
        if (1 <= frequencyMhz && frequencyMhz < 2000) {
            cpuTier = low;
        } else if (1 <= cores && cores < 3) {
            cpuTier = medium;
        } else {
            cpuTier = high;
        }
        long ram = info.totalMemoryMB;
        PerformanceTier tier = low;
        // RAM under 3200 MB gives LOW, under 4600 MB MEDIUM, and more gives HIGH. An unknown 0 MB
        // counts as HIGH, so missing data never lowers the tier.
        if (1L > ram || ram >= 3200L) {
            if (1L <= ram && ram < 4600L) {
                tier = medium;
            } else {
                tier = high;
            }
        }
        PerformanceTier effectiveGpuTier = gpuTier != null ? gpuTier : medium;
        // compareTo follows declaration order, so the constant declared earliest of the ratings
        // wins. On a tie CPU beats memory and GPU beats both, which decides the reason text.
        if (cpuTier.compareTo(tier) <= 0) {
            tier = cpuTier;
        }
        if (effectiveGpuTier.compareTo(tier) <= 0) {
            tier = effectiveGpuTier;
        }
        // Example: 6000 MB, 2 fast cores at 2400 MHz and a HIGH GPU rating give the CPU's MEDIUM
        // with reason "CPU, 2 fast cores".
        String reason = tier == effectiveGpuTier && gpuTier == null ? "GPU not in the table"
                : tier == effectiveGpuTier ? "GPU" : tier == cpuTier ? "CPU, " + cores + " fast cores" : "memory";
        return new DeviceTierResult(tier, info, reason);
    }

    /** On first run picks a tier automatically, unless the user already changed graphics settings. */
    public static void applyDefaultTier(AppCompatActivity activity, GameSettings prefs) {
        // Any stored preset, CUSTOM included, means a tier was already chosen. Otherwise any
        // stored graphics key marks the settings CUSTOM without running detection.
        if (prefs.getPreset().length() > 0) {
            return;
        }
        List<String> keys = Arrays.asList("sceneScale", "multisampling", "fsr", "cap30", "fpsLimit", "lowMemory");
        for (String key : keys) {
            if (prefs.preferences.contains(key)) {
                prefs.setPreset("CUSTOM");
                return;
            }
        }
        applyTier(prefs, detectTier(activity, prefs).tier);
    }

    /**
     * Non-positive times give "". Others are formatted in the default locale as day, short month
     * and year.
     */
    public static String formatDate(long millis) {
        if (millis <= 0L) {
            return "";
        }
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(millis));
    }

    /** The game folder is the parent of the configured executable folder that holds default.xex. */
    public static File getGameFolder(Context context) {
        // The cache is checked before the context, so a set cache answers even for a null context.
        File cached = cachedGameFolder;
        if (cached != null) {
            return cached;
        }
        File folder = null;
        if (context == null) {
            return null;
        }
        GameSettings prefs = new GameSettings(context);
        String path = prefs.getGamePath();
        if (path.length() == 0) {
            return null;
        }
        File executableDir = new File(path);
        // The saved path must be an existing directory holding default.xex; otherwise there is no
        // game folder. For a directory with no parent, the parent of the saves directory is used.
        if (executableDir.isDirectory() && new File(executableDir, "default.xex").isFile()) {
            folder = executableDir.getParentFile();
            if (folder == null) {
                folder = SaveBackups.getSavesDir(context, prefs).getParentFile();
            }
        }
        return folder;
    }

    /**
     * Returns null for a missing folder, or for one without data.bin and data.inf that is also
     * empty. A folder holding only other files still gives an entry with zero counts.
     */
    public static EditedData readEditSave(File folder, Properties properties) {
        if (!folder.isDirectory()) {
            return null;
        }
        File data = new File(folder, "data.bin");
        File inf = new File(folder, "data.inf");
        if (!data.isFile() && !inf.isFile()) {
            File[] files = folder.listFiles();
            if (files == null || files.length == 0) {
                return null;
            }
        }
        byte[] infBytes;
        String title;
        // The title is the first 384 bytes of data.inf read as ISO-8859-1 and cut at the first
        // NUL; blank text counts as no title.
        if (inf.isFile() && (infBytes = readFileHead(inf, 384)) != null) {
            int length = Math.min(infBytes.length, 384);
            String text = new String(infBytes, 0, length, StandardCharsets.ISO_8859_1);
            text = StringsKt.substringBefore(text, '\0', text);
            title = StringsKt.isBlank(text) ? null : text;
        } else {
            title = null;
        }
        SaveInfo info;
        if (!data.isFile()) {
            info = new SaveInfo(0, 0, 0, 0L, title, false, folder.lastModified());
        } else {
            byte[] header = new byte[36];
            int filled;
            try (FileInputStream stream = new FileInputStream(data)) {
                int count = 0;
                while (count < 36) {
                    int read = stream.read(header, count, 36 - count);
                    if (read <= 0) {
                        break;
                    }
                    count += read;
                }
                filled = count;
            } catch (Throwable e) {
                filled = 0;
            }
            SavePayload parsed;
            // Only a full 36-byte header is parsed. A short read or parse error leaves version,
            // teams and players at 0 and marks the save incomplete.
            if (filled == 36) {
                try {
                    parsed = SaveHeaderReader.parseHeader(data.length(), header);
                } catch (Throwable e) {
                    parsed = null;
                }
            } else {
                parsed = null;
            }
            int version = parsed != null ? parsed.version : 0;
            int teams = parsed != null ? parsed.teams : 0;
            int players = parsed != null ? parsed.players : 0;
            info = new SaveInfo(version, players, teams, data.length(), title, parsed != null,
                    data.lastModified());
        }
        // Name precedence: recorded edit.name, then the data.inf title, then "Edit save".
        String name = properties.getProperty("edit.name");
        if (name == null) {
            name = info.infName;
            if (name == null) {
                name = "Edit save";
            }
        }
        String installedAt = formatInstalledAt(properties, "edit.installedAt", info.modified);
        // The file name is fixed to "EDIT00000000" even when the folder read is a backup.
        return new EditedData(name, installedAt, info.players, info.teams, info.bytes, info.complete, "EDIT00000000",
                info.version);
    }

    /**
     * Describes the CPK data in a folder and checks it against what the launcher recorded when it installed it.
     */
    public static PatchData readPatchData(File folder, Properties properties) {
        try {
            DataLayout layout = inspectPatchFolder(folder);
            List<File> files = Collections.emptyList();
            if (folder.isDirectory()) {
                File[] children = folder.listFiles();
                if (children != null) {
                    ArrayList<File> regular = new ArrayList<>();
                    files = regular;
                    for (File child : children) {
                        if (child.isFile()) {
                            regular.add(child);
                        }
                    }
                }
            }
            ArrayList<File> cpkFiles = new ArrayList<>();
            for (File file : files) {
                if (StringsKt.endsWith(file.getName(), ".cpk", true)) {
                    cpkFiles.add(file);
                }
            }
            File dpFile = null;
            for (File file : files) {
                if (file.getName().equalsIgnoreCase("DpFileList.bin")) {
                    dpFile = file;
                    break;
                }
            }
            byte[] dpBytes;
            if (dpFile != null) {
                // DpFileList is read only up to 65536 bytes. A larger file leaves it unread, so
                // the data counts as incomplete and its hash is "".
                dpBytes = dpFile.isFile() && dpFile.length() <= 65536 ? readFileHead(dpFile, 65536) : null;
            } else {
                dpBytes = null;
            }
            List listEntries;
            if (dpBytes != null) {
                try {
                    listEntries = PatchSupport.parseFileList(dpBytes);
                } catch (Throwable e) {
                    listEntries = null;
                }
            } else {
                listEntries = null;
            }
            LinkedHashMap<String, Long> cpkSizes = new LinkedHashMap<>();
            for (File cpk : cpkFiles) {
                cpkSizes.put(cpk.getName().toLowerCase(Locale.US), cpk.length());
            }
            ArrayList<String> manifestLines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cpkFiles, 10));
            for (File cpk : cpkFiles) {
                manifestLines.add(cpk.getName() + ":" + cpk.length());
            }
            // Manifest lines are "name:length" for each CPK, sorted as strings.
            List manifest = CollectionsKt.sorted(manifestLines);
            // Complete needs WITH_DP layout, a parsed list with entries, a CPK file for every
            // listed name (any case), and every CPK being at least 16 bytes and starting with "CPK
            // ".
            boolean complete = layout == DataLayout.WITH_DP && dpBytes != null && listEntries != null
                    && !listEntries.isEmpty();
            if (complete) {
                for (Object item : listEntries) {
                    String name = ((DpFileListEntry) item).name;
                    if (!cpkSizes.containsKey(name.toLowerCase(Locale.US))) {
                        complete = false;
                        break;
                    }
                }
            }
            if (complete) {
                // every CPK has to start with the "CPK " magic
                for (File cpk : cpkFiles) {
                    if (cpk.length() >= 16L && cpk.length() >= 4L) {
                        byte[] magic = new byte[4];
                        int filled;
                        try (FileInputStream stream = new FileInputStream(cpk)) {
                            int count = 0;
                            while (count < 4) {
                                int read = stream.read(magic, count, 4 - count);
                                if (read <= 0) {
                                    break;
                                }
                                count += read;
                            }
                            filled = count;
                        } catch (Throwable e) {
                            filled = 0;
                        }
                        if (filled == 4 && new String(magic, StandardCharsets.ISO_8859_1).equals("CPK ")) {
                            continue;
                        }
                    }
                    complete = false;
                    break;
                }
            }
            int cpkCount = cpkFiles.size();
            long cpkBytes = 0L;
            for (File cpk : cpkFiles) {
                cpkBytes = cpk.length() + cpkBytes;
            }
            int listedCpks;
            if (listEntries != null) {
                listedCpks = listEntries.size();
            } else {
                listedCpks = 0;
            }
            long dpFileListBytes;
            if (dpFile != null) {
                dpFileListBytes = dpFile.length();
            } else {
                dpFileListBytes = 0L;
            }
            boolean hasDpFileList = listEntries != null;
            String dpSha256;
            if (dpBytes != null) {
                dpSha256 = HexUtil.toHex(MessageDigest.getInstance("SHA-256").digest(dpBytes));
            } else {
                dpSha256 = "";
            }
            // The install time falls back to the DpFileList's modification time, or the folder's
            // when there is no list.
            long lastModified = (dpFile == null ? folder : dpFile).lastModified();
            if (layout != DataLayout.ABSENT && layout != DataLayout.EMPTY) {
                String name = properties.getProperty("patch.name");
                String manifestText = properties.getProperty("patch.manifest");
                String sourceLabel = "";
                Map<String, Long> recordedSizes;
                if (manifestText != null) {
                    Iterable parts = StringsKt.split(manifestText, new char[]{'\n'}, false, 0);
                    ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
                    for (Object part : parts) {
                        trimmed.add(StringsKt.trim((CharSequence) part).toString());
                    }
                    ArrayList<String> lines = new ArrayList<>();
                    for (String line : trimmed) {
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                    recordedSizes = new LinkedHashMap<>();
                    for (String line : lines) {
                        // The last colon splits each line, so a name containing colons still
                        // parses: "Data.cpk:1048576" records key "data.cpk" with 1048576.
                        int colon = line.lastIndexOf(':');
                        if (colon > 0) {
                            String key = StringsKt.trim((CharSequence) line.substring(0, colon)).toString();
                            Long size = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) line.substring(colon + 1)).toString());
                            if (size != null && key.length() > 0) {
                                recordedSizes.put(key.toLowerCase(Locale.US), size);
                            }
                        }
                    }
                    if (recordedSizes.isEmpty()) {
                        recordedSizes = null;
                    }
                } else {
                    recordedSizes = null;
                }
                String countText = properties.getProperty("patch.cpks");
                Integer recordedCount;
                if (countText != null) {
                    recordedCount = StringsKt.toIntOrNull(countText);
                } else {
                    recordedCount = null;
                }
                String bytesText = properties.getProperty("patch.bytes");
                Long recordedBytes;
                if (bytesText != null) {
                    recordedBytes = StringsKt.toLongOrNull(bytesText);
                } else {
                    recordedBytes = null;
                }
                String dpBytesText = properties.getProperty("patch.dpBytes");
                Long recordedDpBytes;
                if (dpBytesText != null) {
                    recordedDpBytes = StringsKt.toLongOrNull(dpBytesText);
                } else {
                    recordedDpBytes = null;
                }
                String recordedDpSha256 = properties.getProperty("patch.dpSha256");
                if (recordedDpSha256 == null || StringsKt.isBlank(recordedDpSha256)) {
                    recordedDpSha256 = null;
                }
                // Without a recorded name nothing is compared. Recorded CPK sizes, when present,
                // must match exactly in count and per file. Otherwise the recorded count and total
                // bytes are used, and the DpFileList size and hash are checked when recorded.
                boolean matchesRecord = name != null;
                if (name != null) {
                    if (recordedSizes != null) {
                        if (recordedSizes.size() == cpkSizes.size()) {
                            for (Map.Entry<String, Long> recorded : recordedSizes.entrySet()) {
                                long expected = recorded.getValue().longValue();
                                Long actual = cpkSizes.get(recorded.getKey());
                                if (actual == null || actual.longValue() != expected) {
                                    matchesRecord = false;
                                    break;
                                }
                            }
                        } else {
                            matchesRecord = false;
                        }
                    } else if (recordedCount != null || recordedBytes != null) {
                        matchesRecord = (recordedCount == null || recordedCount.intValue() == cpkCount)
                                && (recordedBytes == null || recordedBytes.longValue() == cpkBytes);
                    }
                    if (recordedDpBytes != null) {
                        matchesRecord = matchesRecord && recordedDpBytes.longValue() == dpFileListBytes;
                    }
                    if (recordedDpSha256 != null) {
                        matchesRecord = matchesRecord && hasDpFileList && recordedDpSha256.equalsIgnoreCase(dpSha256);
                    }
                }
                boolean verified = complete && (name == null || matchesRecord);
                // No name gives HAND; a name with verified data gives APP; a name with incomplete
                // or mismatching data gives STALE.
                DriverSource origin = name == null ? DriverSource.HAND : verified ? DriverSource.APP : DriverSource.STALE;
                String labelProperty = properties.getProperty("patch.sourceLabel");
                if (labelProperty != null) {
                    sourceLabel = labelProperty;
                }
                String sourceProperty;
                return new PatchData(name == null ? "Installed data pack" : name,
                        (sourceProperty = properties.getProperty("patch.source")) == null ? "GAME FOLDER"
                                : sourceProperty,
                        formatInstalledAt(properties, "patch.installedAt", lastModified), cpkCount, cpkBytes,
                        listedCpks, verified, folder.getName(), dpFileListBytes, hasDpFileList, origin, manifest, dpSha256,
                        sourceLabel, layout);
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** True when the main thread is parked in the message queue, i.e. not stalled. */
    public static boolean isIdleStack(List stack) {
        // The first element is the innermost frame. An empty stack counts as idle because there is
        // nothing to show a stall.
        StackTraceElement top = (StackTraceElement) (stack.isEmpty() ? null : stack.get(0));
        if (top == null) {
            return true;
        }
        return Objects.equals(top.getClassName(), "android.os.MessageQueue")
                && Objects.equals(top.getMethodName(), "nativePollOnce");
    }

    /**
     * Busy when this process is installing, or when the lock file or a journal is on disk.
     */
    public static boolean isInstallBusy(AppCompatActivity activity) {
        File gameFolder = getGameFolder(activity);
        if (gameFolder == null) {
            return PatchInstaller.INSTALLING.get();
        }
        return PatchInstaller.INSTALLING.get() || new File(gameFolder, ".patch-install.lock").isFile()
                || new File(gameFolder, "patch-journal.properties").isFile();
    }

    /**
     * With the flag set, ids get alternate names; ids not in the switch, such as l3 and r3, keep
     * their own label.
     */
    public static String labelFor(ControlElement element, boolean playStationLabels) {
        String label = element.label;
        if (!playStationLabels) {
            return label;
        }
        switch (element.id) {
            case "right_stick":
                label = "R";
                break;
            case "a":
                label = "CROSS";
                break;
            case "b":
                label = "CIRCLE";
                break;
            case "x":
                label = "SQUARE";
                break;
            case "y":
                label = "TRIANGLE";
                break;
            case "lb":
                label = "L1";
                break;
            case "lt":
                label = "L2";
                break;
            case "rb":
                label = "R1";
                break;
            case "rt":
                label = "R2";
                break;
            case "back":
                label = "SELECT";
                break;
            case "start":
                label = "START";
                break;
            case "stick":
                label = "L";
                break;
            default:
                break;
        }
        return label;
    }

    /** Loads controls.json over the defaults; files older than version 6 are discarded. */
    public static ControlLayout loadControls(AppCompatActivity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        // On API 30 and up the maximum window bounds replace the display metrics; a failure keeps
        // the metrics.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Rect bounds = activity.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
                widthPixels = bounds.width();
                heightPixels = bounds.height();
            } catch (Throwable e) {}
        }
        // The longer side is taken as width, so the layout is always landscape whatever the
        // current orientation. 2400×1080 at density 2.75 gives about 872.7 × 392.7 dp.
        float width = Math.max(widthPixels, heightPixels) / displayMetrics.density;
        float height = Math.min(widthPixels, heightPixels) / displayMetrics.density;
        ControlLayout layout = defaultLayout(width, height);
        File file = new File(activity.getFilesDir(), "controls.json");
        if (!file.exists()) {
            return layout;
        }
        try {
            JSONObject root = new JSONObject(FilesKt.readText(file, StandardCharsets.UTF_8));
            // A missing version reads as 1. Any version below 6 falls through to delete the file
            // and use the defaults.
            if (root.optInt("version", 1) >= 6) {
                JSONArray array = root.optJSONArray("elements");
                if (array == null) {
                    return layout;
                }
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        // Entries with an unknown id are ignored. Each override is clamped: x and
                        // y to 0.02–0.98, size to 32–900 dp, alpha to 0.05–1. An x of 1.3 becomes
                        // 0.98.
                        ControlElement element = layout.findElement(item.optString("id"));
                        if (element != null) {
                            element.xFrac = RangesKt.coerceIn((float) item.optDouble("x", element.xFrac), 0.02F, 0.98F);
                            element.yFrac = RangesKt.coerceIn((float) item.optDouble("y", element.yFrac), 0.02F, 0.98F);
                            element.sizeDp = RangesKt.coerceIn((float) item.optDouble("size", element.sizeDp), 32.0F, 900.0F);
                            element.alpha = RangesKt.coerceIn((float) item.optDouble("alpha", element.alpha), 0.05F, 1.0F);
                            element.visible = item.optBoolean("visible", element.visible);
                            element.toggle = item.optBoolean("toggle", element.toggle);
                        }
                    }
                }
                return layout;
            }
        } catch (Throwable e) {
            // A parse error returns a fresh default layout, discarding any overrides already
            // applied, and leaves the file in place.
            return defaultLayout(width, height);
        }
        try {
            file.delete();
        } catch (Throwable e) {}
        return layout;
    }

    /** Top 12 frames of the main thread's stack. */
    public static List mainThreadStack() {
        // Looks up the main looper's thread in the map of all live stack traces; any error gives
        // an empty list.
        Thread thread = Looper.getMainLooper().getThread();
        StackTraceElement[] elements = null;
        try {
            elements = Thread.getAllStackTraces().get(thread);
        } catch (Throwable e) {}
        List list;
        if (elements != null) {
            // Element 0 is the innermost frame, so keeping the first 12 keeps the frames nearest
            // the current point; 12 or fewer are returned whole.
            if (12 < elements.length) {
                ArrayList<StackTraceElement> top = new ArrayList<>(12);
                int count = 0;
                for (StackTraceElement element : elements) {
                    top.add(element);
                    if (++count == 12) {
                        break;
                    }
                }
                return top;
            }
            list = ArraysKt.toList(elements);
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * Success clears ScanCache.lastPlan so the next scan rebuilds against the changed folder.
     * Failure ordinals 1, 2, 3 and 5 map to specific kinds, and all others stay FAILED.
     */
    public static OperationResult toResult(InstallResult result) {
        boolean success = result instanceof Success;
        if (success) {
            ScanCache.lastPlan = null;
        }
        if (success) {
            return new OperationResult(null, 3);
        }
        FailureKind kind = FailureKind.FAILED;
        if (result instanceof Cancelled) {
            return new OperationResult(kind, "cancelled");
        }
        if (!(result instanceof Failed)) {
            throw new NoWhenBranchMatchedException();
        }
        Failed failed = (Failed) result;
        switch (failed.failure.ordinal()) {
            case 1:
                kind = FailureKind.NO_GAME_FOLDER;
                break;
            case 2:
                kind = FailureKind.BUSY;
                break;
            case 3:
                kind = FailureKind.GAME_RUNNING;
                break;
            case 5:
                kind = FailureKind.NO_BACKUP;
                break;
            default:
                break;
        }
        // When the old data was not restored the message is prefixed: "cannot move x aside"
        // becomes "the previous data could not be fully restored: cannot move x aside".
        String message = failed.restored ? failed.message
                : "the previous data could not be fully restored: " + failed.message;
        return new OperationResult(kind, message);
    }

    /** The backup folder with the greatest name, i.e. the newest one. */
    public static File latestBackup(File gameFolder, InstallSlot slot) {
        // An unreadable or missing folder gives null. Names compare as strings, so the same width
        // rule as in restorePatch applies.
        File[] files = new File(gameFolder, "patch-backups/".concat(slot.label)).listFiles();
        File latest = null;
        if (files != null) {
            ArrayList<File> dirs = new ArrayList<>();
            for (File file : files) {
                if (file.isDirectory()) {
                    dirs.add(file);
                }
            }
            String latestName = null;
            for (File dir : dirs) {
                if (latest == null || latestName.compareTo(dir.getName()) < 0) {
                    latest = dir;
                    latestName = dir.getName();
                }
            }
        }
        return latest;
    }

    /** True when the game folder holds a patch journal, i.e. an operation was left unfinished. */
    public static boolean hasJournal(Context context) {
        File gameFolder = getGameFolder(context);
        return gameFolder != null && new File(gameFolder, "patch-journal.properties").isFile();
    }

    /** Reads the game folder's patch journal into journal; null when there is none. */
    public static void loadJournal() throws IOException {
        // Without appContext or a cached folder the journal becomes null. If readJournal throws,
        // the field keeps its earlier value.
        File gameFolder = getGameFolder(appContext);
        File file = gameFolder == null ? null : new File(gameFolder, "patch-journal.properties");
        journal = file != null && file.isFile() ? PatchSupport.readJournal(file) : null;
    }

    // The names StallMonitor, DialogClickListener and ClickHandler call these by.
    public static List captureMainThreadStack() { return mainThreadStack(); }

    public static boolean isIdleMainThread(List stack) { return isIdleStack(stack); }

    public static ControlLayout buildControlLayout(float width, float height) { return defaultLayout(width, height); }

    public static void applyTierSettings(GameSettings prefs, PerformanceTier tier) { applyTier(prefs, tier); }

    /**
     * The cast to T is erased, so any Throwable leaves unchanged without a throws clause. The
     * RuntimeException return type only lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
