/*
 * Collects logs, crash files, install-state files, a thread dump and logcat output into one ZIP in
 * the app's diagnostics folder, and adds a report.txt and manifest.json that describe what went
 * in. createZip sets the order: gatherReport reads the facts first, then addGameLogs,
 * addCrashFiles, addStateFiles and addLogcat each write entries and push a FileEntry record onto
 * one shared entries list. report.txt and manifest.json are written last, from copies of that
 * list. When writing an entry fails, it is recorded as ERROR and collection goes on, unless the
 * entry cannot even be closed; then the original error escapes and the whole ZIP is abandoned. The
 * ZIP is written under a .tmp name, renamed when complete, and old exports are then pruned.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import app.archive.Snapshot;
import app.archive.SnapshotLoader;
import app.archive.StorageFacts;
import app.prefs.DispatchTask;
import app.prefs.HashStringUtils;

import androidx.core.content.ContextCompat;

import com.teltevo.recomp.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the diagnostics ZIP and starts the export.
 *
 * <p>Collection, logcat capture, redaction, file copying and ZIP writing run on the
 * single background {@code executor}. A second tap while an export runs gets a busy
 * result, delivered through {@code mainHandler}, rather than a second export.
 */
public final class Diagnostics {

    /**
     * Log tag for the warnings and errors written when an entry or the whole ZIP fails.
     */
    private static final String                 TAG       = "PES17.Diagnostics";

    /**
     * Instance used for the non-static createZip; the other methods are static.
     */
    public static final Diagnostics INSTANCE = new Diagnostics();

    /**
     * Guard for startExport: compareAndSet from false to true admits one export at a time; nothing
     * in this class sets it back to false.
     */
    public static final AtomicBoolean          running   = new AtomicBoolean(false);
    /**
     * A single worker thread, so tasks queued here run one after another.
     */
    public static final ExecutorService        executor  = Executors.newSingleThreadExecutor(new DaemonThreadFactory(0));

    /**
     * Built lazily on the first getValue; startExport treats a null value as having no handler and
     * runs the busy callback on the calling thread.
     */
    public static final Lazy mainHandler = LazyKt.lazy(new ProcessNameProvider(0));

    /**
     * The exact bytes readRunMarker looks for in game.log; they are 13 ASCII bytes, so a marker
     * split across two reads needs at most 12 carried-over bytes.
     */
    public static final byte[] runMarker = "===== new run".getBytes(StandardCharsets.US_ASCII);

    /**
     * Cap for logs/game.log only (2 MiB); every other copied file uses MAX_FILE_BYTES.
     */
    private static final int MAX_GAME_LOG_BYTES      = 2 * 1024 * 1024;
    /**
     * 256 KiB cap per copied file: rotated logs, launcher and event logs, crash files and state
     * files.
     */
    private static final int MAX_FILE_BYTES = 256 * 1024;
    /**
     * Soft limit in chars for threads.txt; it is checked before each thread and each frame, so the
     * dump can end up one line past it.
     */
    private static final int MAX_THREAD_DUMP_CHARS = 512 * 1024;
    /**
     * Size of the buffer for each read of logcat stdout (64 KiB).
     */
    private static final int STREAM_BUFFER = 64 * 1024;
    /**
     * Below 2 MiB of usable space in the export folder, createZip returns the "full" message
     * before creating any file.
     */
    private static final int  MIN_FREE_BYTES = 2 * 1024 * 1024;
    /**
     * At most 2 KiB of one logcat run's stderr goes into logcat.meta.
     */
    private static final int STDERR_KEEP = 2 * 1024;
    /**
     * Number of UI event lines gatherReport keeps for the events tail.
     */
    private static final int LINE_TAIL_KEEP = 20;

    /**
     * Appends three aligned "key value" lines for one logcat run; stderr that is blank after
     * truncation prints as "(none)", so the field is never empty. Example: exit 0, 120000 bytes
     * and no stderr give "exit     0", "bytes    120000" and "stderr   (none)".
     */
    public static void appendProcessResult(StringBuilder meta, ProcessResult result) {
        meta.append("exit     ").append(result.exitCode).append('\n');
        meta.append("bytes    ").append(result.bytes).append('\n');
        String stderr = ReportWriter.truncate(STDERR_KEEP, result.stderr);
        meta.append("stderr   ")
                .append(StringsKt.isBlank(stderr) ? "(none)" : stderr)
                .append('\n');
    }

    /**
     * Letters, digits, '.', '-' and '_' stay; anything else becomes '-'. Runs of '-'
     * collapse, leading and trailing '-' and '.' go, and at most 40 chars remain.
     */
    public static String sanitizeFileName(String text, String fallback) {
        // Each char maps to exactly one char, so the intermediate list has the input's length;
        // Character.isLetterOrDigit also keeps non-ASCII letters. Example: "Pixel 7 (Pro)" becomes
        // "Pixel-7--Pro-", then "Pixel-7-Pro-" after collapsing, then "Pixel-7-Pro" after
        // trimming.
        ArrayList<Character> chars = new ArrayList<>(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char kept = '-';
            if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_') {
                kept = c;
            }
            chars.add(Character.valueOf(kept));
        }
        // An empty separator with no limit (-1) joins the chars back into one string.
        String joined = CollectionsKt.joinToString(chars, "", "", "", -1, "...", null);
        String collapsed = Pattern.compile("-{2,}").matcher(joined).replaceAll("-");
        String trimmed = StringsKt.take(StringsKt.trim(collapsed, '-', '.'), 40);
        // An empty input, or one made only of dropped and trimmed chars, yields the fallback: "(
        // )" becomes "----", then "-", then "", so the fallback is returned.
        return trimmed.length() != 0 ? trimmed : fallback;
    }

    /**
     * Copies up to 4 top-level crash files and up to 10 .txt files from crash-history, each capped
     * at MAX_FILE_BYTES, under crashes/ and crashes/crash-history/. A listing that throws or
     * returns null counts as no files, so an absent folder adds no records at all rather than
     * MISSING ones.
     */
    public static void addCrashFiles(Context context, ZipOutputStream zip, ArrayList<FileEntry> entries) {
        File[] crashFiles = null;
        try {
            crashFiles = context.getFilesDir().listFiles(new FileNameFilter(2));
        } catch (Throwable ignored) {
        }
        if (crashFiles == null) {
            crashFiles = new File[0];
        }
        // Keeps the first four files in SortComparator(2)'s order; fewer files give fewer entries.
        for (File file : (List<File>) CollectionsKt.take(ArraysKt.sortedWith(crashFiles, new SortComparator(2)), 4)) {
            addFileEntry(context, zip, entries, HashStringUtils.concatStrings("crashes/", file.getName()), file, MAX_FILE_BYTES);
        }

        File[] history = null;
        try {
            history = new File(context.getFilesDir(), "crash-history").listFiles();
        } catch (Throwable ignored) {
        }
        if (history == null) {
            history = new File[0];
        }
        ArrayList<File> textFiles = new ArrayList<>();
        for (File file : history) {
            // The ".txt" match is case-sensitive (ignoreCase is false), so "a.TXT" is skipped, and
            // so are directories.
            if (file.isFile() && StringsKt.endsWith(file.getName(), ".txt", false)) {
                textFiles.add(file);
            }
        }
        // Keeps the first ten history files in SortComparator(3)'s order.
        for (File file : (List<File>) CollectionsKt.take(CollectionsKt.sortedWith(textFiles, new SortComparator(3)), 10)) {
            addFileEntry(context, zip, entries, HashStringUtils.concatStrings("crashes/crash-history/", file.getName()), file, MAX_FILE_BYTES);
        }
    }

    /**
     * Writes logs/logcat.txt from this process's logcat and a companion logs/logcat.meta with each
     * run's command, exit code, byte count and stderr. The meta entry is added after the logcat
     * entry is closed, because a ZipOutputStream has one open entry at a time. It is added even
     * when the capture failed.
     */
    public static void addLogcat(Context context, ZipOutputStream zip, ArrayList<FileEntry> entries, long now) {
        try {
            StringBuilder meta = new StringBuilder();
            long bytes = 0L;
            try {
                ZipEntry entry = new ZipEntry("logs/logcat.txt");
                entry.setTime(now);
                zip.putNextEntry(entry);
                // sink counts every byte written into this entry, across the first run and the
                // fallback run, so its total is the entry's size.
                CountingOutputStream sink = new CountingOutputStream(zip);
                // Dumps (-d) the last 4000 lines (-t) of the main and crash buffers for this pid,
                // then exits; the argument vector runs without a shell.
                List<String> command = CollectionsKt.listOf(new String[]{"logcat", "-d", "-b", "main,crash", "-t", "4000",
                        "--pid=" + android.os.Process.myPid()});
                meta.append("command  ").append(CollectionsKt.joinToString(command, " ", "", "", -1, "...", null)).append('\n');
                ProcessResult result = runLogcat(command, sink, new ContextStringMapper(context, 6));
                appendProcessResult(meta, result);
                // Nothing came back for this process alone: retry without the pid filter.
                if (result.exitCode != 0 && result.bytes == 0L) {
                    // Both conditions are needed: a non-zero exit that still produced output keeps
                    // that output and skips the retry.
                    List<String> fallback = CollectionsKt.listOf(new String[]{"logcat", "-d", "-b", "main,crash", "-t", "4000"});
                    meta.append("fallback ").append(CollectionsKt.joinToString(fallback, " ", "", "", -1, "...", null)).append('\n');
                    // The fallback output is appended into the same open entry after whatever the
                    // first run wrote, with mapper variant 0 instead of 6.
                    appendProcessResult(meta, runLogcat(fallback, sink, new ContextStringMapper(context, 0)));
                }
                zip.closeEntry();
                // Read only after a clean close; if anything above throws, bytes is still 0 in the
                // ERROR record.
                bytes = sink.bytesWritten;
                // An empty capture still leaves an empty logcat.txt in the ZIP, recorded as EMPTY.
                entries.add(new FileEntry("logs/logcat.txt", bytes, now, bytes > 0L ? PresenceState.PRESENT : PresenceState.EMPTY, ""));
            } catch (Throwable ex) {
                // Closing the half-written entry lets later entries go in; if even the close
                // fails, the stream is unusable, so the original error is rethrown and createZip
                // abandons the file.
                try {
                    zip.closeEntry();
                } catch (Throwable closeFailure) {
                    throw ex;
                }
                meta.append("error    ").append(ReportWriter.truncate(300, ex.toString())).append('\n');
                entries.add(new FileEntry("logs/logcat.txt", bytes, now, PresenceState.ERROR, ""));
            }
            // A null redactor writes the meta text as built.
            addTextEntry(zip, entries, "logs/logcat.meta", meta.toString(), now, null);
        } catch (Throwable undeclared) {
            // Rethrows the same Throwable without a checked-exception declaration; sneakyThrow
            // never returns, and the throw keyword only satisfies the compiler.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Adds game.log (capped at 2 MiB), a game.log.start excerpt, the rotated game.log.1, both
     * launcher logs, and both event logs with their ".1" rotations. Each absent file still gets a
     * MISSING record, so the entry list names every expected file.
     */
    public static void addGameLogs(Context context, ZipOutputStream zip, ArrayList<FileEntry> entries) {
        try {
            File filesDir = context.getFilesDir();
            File externalDir = context.getExternalFilesDir(null);
            // Candidates are checked in argument order, so the internal copy wins when both exist;
            // a null external dir drops that candidate.
            File log = firstExistingFile(new File(filesDir, "game.log"), externalDir == null ? null : new File(externalDir, "game.log"));
            addFileEntry(context, zip, entries, "logs/game.log", log, MAX_GAME_LOG_BYTES);
            // game.log.start holds the log from its last run marker on, redacted line by line,
            // and says so when the log has no marker.
            if (log != null && log.isFile()) {
                // 0 means the time is unknown: the ZIP entry then keeps its default time and the
                // record shows 0.
                long timestamp = 0L;
                try {
                    timestamp = log.lastModified();
                } catch (Throwable ignored) {
                }

                try {
                    ZipEntry entry = new ZipEntry("logs/game.log.start");

                    if (timestamp > 0L)
                    {
                        entry.setTime(timestamp);
                    }

                    zip.putNextEntry(entry);

                    // The Pair holds the text from the last run marker and a note; the note is
                    // empty when a marker was found.
                    var markerAndComment = readRunMarker(log);
                    var marker = (String) markerAndComment.getFirst();
                    var comment = (String) markerAndComment.getSecond();

                    var markerTransformer = new ContextStringMapper(context, 1);
                    // Passes each line through mapper variant 1 and joins the results with "\n",
                    // so the line structure is kept.
                    String redactedMarker = SequencesKt.joinToString(StringsKt.lineSequence(marker), "\n", "", "", -1, "...", markerTransformer);
                    byte[] bytes = redactedMarker.getBytes(Charsets.UTF_8);
                    zip.write(bytes);

                    zip.closeEntry();

                    // An empty excerpt is recorded as EMPTY and drops the no-marker note, since
                    // there is no text for it to describe.
                    FileEntry  fentry = new FileEntry (
                        "logs/game.log.start",
                        bytes.length,
                        timestamp,
                        (bytes.length == 0) ? PresenceState.EMPTY : PresenceState.PRESENT,
                        (bytes.length == 0) ? "" : comment
                        );

                    entries.add(fentry);
                }
                catch (Throwable ex)
                {
                    // Same recovery as every other entry: close and record ERROR, or rethrow when
                    // the stream cannot close.
                    try {
                        zip.closeEntry();
                    } catch (Throwable closeFailure) {
                        throw ex;
                    }

                    Log.w(TAG, "could not add logs/game.log.start", ex);

                    FileEntry   fentry = new FileEntry(
                        "logs/game.log.start",
                        0L,
                        timestamp,
                        PresenceState.ERROR,
                        "");

                    entries.add(fentry);
                }
            } else {
                // With no game.log in either place there is no excerpt either; it is recorded as
                // MISSING with no time.
                FileEntry  fentry = new FileEntry(
                        "logs/game.log.start",
                        0L,
                        0L,
                        PresenceState.MISSING,
                        ""
                        );
                entries.add(fentry);
            }

            // Same precedence as game.log: internal storage before external.
            var  dotOnefile = firstExistingFile(new File(filesDir, "game.log.1"),	externalDir == null ? null : new File(externalDir, "game.log.1"));

            addFileEntry(context, zip, entries, "logs/game.log.1", dotOnefile, MAX_FILE_BYTES);
            // Launcher logs are looked for only in internal storage.
            addFileEntry(context, zip, entries, "logs/launcher.log", new File(filesDir, "launcher.log"), MAX_FILE_BYTES);
            addFileEntry(context, zip, entries, "logs/launcher.log.1", new File(filesDir, "launcher.log.1"), MAX_FILE_BYTES);

            // For each events file, the current file and its ".1" rotation, e.g.
            // logs/events-game.txt and logs/events-game.txt.1.
            for (String name : (List<String>) CollectionsKt.listOf(new String[]{"events-launcher.txt", "events-game.txt"})) {
                addFileEntry(context, zip, entries, HashStringUtils.concatStrings("logs/", name), new File(filesDir, name), MAX_FILE_BYTES);
                addFileEntry(context, zip, entries, HashStringUtils.concat3("logs/", name, ".1"), new File(filesDir, HashStringUtils.concat(name, ".1")), MAX_FILE_BYTES);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Adds the install-state files found in the game root under state/, then state/folders.txt
     * about the configured game folder and storage access, then state/threads.txt with the stacks
     * of all live threads. The two text entries go through mapper variants 4 and 5 before they are
     * written.
     */
    public static void addStateFiles(Context context, ZipOutputStream zip,
    		ArrayList<FileEntry> entries, long now)
    {
        File gameRoot = null;

        {
            File tmpGameRoot;

            try {
                // The game root is the cached folder if set, otherwise the parent of the
                // configured game directory when that directory contains default.xex. Any
                // exception on the way leaves the root null, and every state file below then
                // becomes MISSING.
                tmpGameRoot = GameSupport.cachedGameFolder;

                if (tmpGameRoot == null && context != null) {
                    var settings = new GameSettings(context);
                    String chosen = settings.getGameDirectory();

                    if (chosen.length() != 0) {
                        File dir = new File(chosen);

                        if (dir.isDirectory() && new File(dir, "default.xex").isFile())
                        {
                            // A directory with no parent (a filesystem root) falls back to the
                            // parent of the saves folder.
                            tmpGameRoot = dir.getParentFile();

                            if (tmpGameRoot == null) {
                                tmpGameRoot = SaveBackups.getSavesDir(context, settings).getParentFile();
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                tmpGameRoot = null;
            }

            gameRoot = tmpGameRoot;
        }

        // Each pair is an entry name plus the file names tried for it, in order; only the lock has
        // an alternative, so ".patch-install.lock" is used when "patch-install.lock" is absent.
        var  stateFileNames  =  CollectionsKt.listOf(new Pair[]{
        		new Pair("patch-state.properties", CollectionsKt.listOf("patch-state.properties")),
        		new Pair("patch-install-result.properties", CollectionsKt.listOf("patch-install-result.properties")),
        		new Pair("patch-install-live.properties", CollectionsKt.listOf("patch-install-live.properties")),
        		new Pair("patch-journal.properties", CollectionsKt.listOf("patch-journal.properties")),
        		new Pair("patch-install.lock", CollectionsKt.listOf(new String[]{"patch-install.lock", ".patch-install.lock"}))
        		});

        for (Pair stateFileNameAndAlternatives : (List<Pair>) stateFileNames)
        {
        	var stateFileName = (String) stateFileNameAndAlternatives.getFirst();
        	var possibleAlternatives = (List<String>) stateFileNameAndAlternatives.getSecond();

        	File file = null;

            if (gameRoot != null) {
            	var possibleFiles = new ArrayList<File>(CollectionsKt.collectionSizeOrDefault(possibleAlternatives, 10));

            	for (String possibleAlternativeFileName: possibleAlternatives)
            	{
            		var possibleFile = new File(gameRoot, possibleAlternativeFileName);

            		possibleFiles.add(possibleFile);
            	}

            	// The first candidate that is a regular file wins; the entry keeps the pair's
            	// first name, e.g. state/patch-install.lock, whichever candidate was found.
            	for (File possibleFile: possibleFiles)
            	{
            		if (possibleFile.isFile())
            		{
            			file = possibleFile;

            			break;
            		}
            	}
            }

            // With no game root or no existing candidate, file stays null and addFileEntry records
            // MISSING.
            addFileEntry(context, zip, entries, HashStringUtils.concatStrings("state/", stateFileName), file, MAX_FILE_BYTES);

        }

        // Reads the stored preference directly (mode 0 is MODE_PRIVATE), so folders.txt shows the
        // stored path even when it fails the default.xex check used for the game root.
        String chosen = "";
        try {
            String stored = context.getApplicationContext().getSharedPreferences("pes17", 0)
                    .getString("gameDirectory", "");
            chosen = stored == null ? "" : stored;
        } catch (Throwable ignored) {
        }
        File chosenDir = StringsKt.isBlank(chosen) ? null : new File(chosen);
        StringBuilder folders = new StringBuilder();
        folders.append("configured     ").append(StringsKt.isBlank(chosen) ? "(none)" : chosen).append('\n');
        // Each flag is false when no folder is configured, so "(none)" always comes with five
        // falses.
        folders.append("exists         ").append(chosenDir != null && chosenDir.exists()).append('\n');
        folders.append("isDirectory    ").append(chosenDir != null && chosenDir.isDirectory()).append('\n');
        folders.append("canRead        ").append(chosenDir != null && chosenDir.canRead()).append('\n');
        folders.append("canWrite       ").append(chosenDir != null && chosenDir.canWrite()).append('\n');
        folders.append("default.xex    ").append(chosenDir != null && new File(chosenDir, "default.xex").isFile()).append('\n');

        {
            boolean hasAccess;

            try {
                // On Android 11 (R) and later, access means all-files access; below that it means
                // READ_EXTERNAL_STORAGE is granted (0 is PERMISSION_GRANTED). Any exception
                // reports false.
                hasAccess = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    hasAccess = Environment.isExternalStorageManager();
                } else if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                    hasAccess = false;
                }
            } catch (Throwable ignored) {
                hasAccess = false;
            }

            folders.append("hasAccess      ").append(hasAccess).append('\n');
        }

        {
        	// Kept separate from hasAccess: below R, allFiles is always false even when hasAccess
        	// is true.
        	boolean isExternalStorageManager = false;

        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        		try {
        			isExternalStorageManager = Environment.isExternalStorageManager();
        		} catch (Throwable ignored) {
        		}
        	}

        	folders.append("allFiles       ").append(isExternalStorageManager).append('\n');

        }

        folders.append("gameRoot       ").append(gameRoot == null ? "(null)" : gameRoot.getAbsolutePath()).append('\n');
        String foldersText = folders.toString();
        // The text holds raw paths and goes through mapper variant 4 before it is written.
        addTextEntry(zip, entries, "state/folders.txt", foldersText, now, new ContextStringMapper(context, 4));

        StringBuilder dump = new StringBuilder(16 * 1024);

        {
        	// If the runtime refuses the dump, the empty map gives an empty threads.txt, recorded
        	// as EMPTY.
        	Map allStackTraces = MapsKt.emptyMap();

            try {
            	allStackTraces = Thread.getAllStackTraces();
            } catch (Throwable ignored) {
            }

            // Threads are written in SortComparator(5)'s order.
            var sortedStackTraces = (List<Map.Entry>) CollectionsKt.sortedWith(allStackTraces.entrySet(), new SortComparator(5));

            for (Map.Entry trace : sortedStackTraces)
            {
            	var thread = (Thread) trace.getKey();
            	var stackTraceElements = (StackTraceElement[]) trace.getValue();

            	// This check runs before each thread header and writes the only "... truncated"
            	// line; the per-frame check below only stops the current thread's frames, and the
            	// next header check then writes the marker (unless it was the last thread).
            	if (dump.length() >= MAX_THREAD_DUMP_CHARS) {
                    dump.append("... truncated\n");
                    break;
                }
                // Header format is "name" id=N, then " daemon" when set, then the state, e.g.
                // "main" id=2 RUNNABLE.
                dump.append('"').append(thread.getName()).append("\" id=").append(thread.getId());

                if (thread.isDaemon())
                {
                	dump.append(" daemon");
                }

                dump.append(' ').append(thread.getState()).append('\n');

                for (StackTraceElement frame : stackTraceElements) {
                    if (dump.length() >= MAX_THREAD_DUMP_CHARS)
                    {
                        break;
                    }
                    dump.append("    at ").append(frame).append('\n');
                }

            }
        }

        String threads = dump.toString();
        addTextEntry(zip, entries, "state/threads.txt", threads, now, new ContextStringMapper(context, 5));
    }

    /**
     * One file, capped at {@code cap} bytes. A missing file is not an error and is not
     * logged as one; it is an entry that says MISSING.
     */
    public static void addFileEntry(Context context, ZipOutputStream zip, ArrayList<FileEntry> entries,
                                     String name, File file, int cap) {
        // A positive lastModified becomes the entry time. copyTail streams at most cap bytes
        // through mapper variant 2 straight into the open entry, and the count it returns decides
        // PRESENT versus EMPTY.
        try {
            // A directory at the path counts as missing too.
            if (file == null || !file.isFile()) {
                entries.add(new FileEntry(name, 0L, 0L, PresenceState.MISSING));
                return;
            }
            long lastModified = 0L;
            try {
                lastModified = file.lastModified();
            } catch (Throwable ignored) {
            }
            try {
                ZipEntry entry = new ZipEntry(name);

                if (lastModified > 0L)
                	entry.setTime(lastModified);

                zip.putNextEntry(entry);

                long bytes = GameSupport.copyTail(
                		file,
                		zip,
                		cap,
                		new ContextStringMapper(context, 2)
                		);
                zip.closeEntry();
                FileEntry fentry = new FileEntry(name, bytes, lastModified, (bytes > 0) ? PresenceState.PRESENT : PresenceState.EMPTY);
                entries.add(fentry);
            } catch (Throwable ex) {
                // The ERROR record keeps the file's time, so the report still shows which version
                // of the file failed.
                try {
                    zip.closeEntry();
                } catch (Throwable closeFailure) {
                    throw ex;
                }
                Log.w(TAG, "could not add " + name, ex);
                entries.add(new FileEntry(name, 0L, lastModified, PresenceState.ERROR));
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /** One line for an undo run, or "none". */
    public static String describeRun(BackupItem header) {
        // No run gives "none"; otherwise the line is description · size · label, with the size
        // formatted by ReportWriter.formatSize.
        if (header == null)
        	return "none";

        String text = header.getDescription() + " \u00b7 " + ReportWriter.formatSize(header.getTotalBytes()) + " \u00b7 " + header.getLabel();

        return text;
    }

    /**
     * A blank manufacturer or model becomes "unknown" and a blank release becomes "?"; the ABI is
     * the first entry of SUPPORTED_ABIS, or "?" when the list is empty.
     */
    public static Device collectDeviceInfo() {
        var manufacturer = Build.MANUFACTURER;
        String manufacturerOrUnknown = StringsKt.isBlank(manufacturer) ? "unknown" : manufacturer;

        var model = Build.MODEL;
        String modelOrUnknown = StringsKt.isBlank(model) ? "unknown" : model;

    	String rel = Build.VERSION.RELEASE;
    	String relOrUnrecognized = StringsKt.isBlank(rel)
    	        ? "?" : rel;

    	int api = Build.VERSION.SDK_INT;

        String abifront;

        {
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            abifront = supportedAbis.length == 0 ? null : supportedAbis[0];
        }

        String abifrontOrUnrecognized = (abifront != null) ? abifront : "?";

        Device deviceInfos =
                new Device(manufacturerOrUnknown,  modelOrUnknown, relOrUnrecognized, api, abifrontOrUnrecognized);

		return deviceInfos;
	}

    /** Starts an export on the background executor; while one runs, the callback gets a busy result. */
    public static void startExport(final Activity activity, final String note,
    		Function1 doneCallBack) {

        // compareAndSet is atomic, so when two taps race exactly one sees false and proceeds; the
        // other takes this busy path and never reaches the executor.
        if (!running.compareAndSet(false, true)) {
        	InstallDone arg1 = new InstallDone(null, 0L,
                    activity.getApplicationContext().getString(R.string.diagnostics_busy));
        	var uiRunableCallback = new UiCallbackRunnable(activity, arg1, doneCallBack, 0);

            var mainHandlerOrNull = (Handler) mainHandler.getValue();

            // With no main handler, the callback runs right here on the caller's thread.
            if (mainHandlerOrNull == null) {
            	uiRunableCallback.run();
            } else {
            	mainHandlerOrNull.post(uiRunableCallback);
            }

            return;
        }

        // The worker task gets the application context, the note, the activity and the callback.
        Context appContext = activity.getApplicationContext();

        var runnable = new PatchTaskRunnable(appContext, note, activity, doneCallBack, 0);

        // Returns immediately; the export runs on the single worker thread.
        executor.execute(runnable);
    }

	/**
	 * Chooses the user message for a failed ZIP write by a case-insensitive search of the
	 * exception message, or of toString when the message is null. Example: "write failed: ENOSPC
	 * (No space left on device)" gives the "full" text, while "Permission denied" gives the
	 * generic text with up to 240 chars of detail.
	 */
	public static String describeWriteError(Context context, Throwable ex) {
		var details = ex.getMessage();
		details = (details != null)? details : ex.toString();

		boolean looksFull = StringsKt.contains(details, "ENOSPC", true) || StringsKt.contains(details, "No space", true)
                || StringsKt.contains(details, "space left", true);

		String message;

		if (!looksFull) {
			message = context.getString(R.string.diagnostics_failed_generic, ReportWriter.truncate(240, details));
		} else {
			message = context.getString(R.string.diagnostics_failed_full);
		}

		return message;
	}

	/**
	 * Returns the first option that is a regular file and skips nulls; with no qualifying option,
	 * or no options at all, it returns null.
	 */
	public static File firstExistingFile(File... options) {
		for (File option : options) {
			if (option != null && option.isFile()) {
				return option;
			}
		}
		return null;
	}

    /** Gather everything that needs an Android context; never touches the UI. */
    public static DiagnosticReport gatherReport(Diagnostics diagnostics, Context context, String note, long now) {
        // Most reads below fall back to a descriptive string or an empty value; an exception that
        // still escapes is caught by createZip, which then builds a report with only the app,
        // device, time and note.
        File filesDir = context.getFilesDir();
        File external = context.getExternalFilesDir(null);
        File gameLog = firstExistingFile(new File(filesDir, "game.log"), external == null ? null : new File(external, "game.log"));
        // Up to 300 tail lines from each of the two events files, launcher first and then game, so
        // 620 covers both.
        ArrayList<String> uiEvents = new ArrayList<>(620);
        for (String name : (List<String>) CollectionsKt.listOf(new String[]{"events-launcher.txt", "events-game.txt"})) {
            uiEvents.addAll(GameSupport.readTailLines(new File(context.getFilesDir(), name), 300));
        }
        String chosen;
        {
        	// A missing or null preference and any exception all end as "", which later reads as
        	// "no folder chosen".
        	var tmpChosen = "";

        	 try {
        		 SharedPreferences appPreferences = context.getApplicationContext().getSharedPreferences(
                         "pes17", 0);
                 String stored = appPreferences.getString("gameDirectory", "");
                 tmpChosen = stored == null ? "" : stored;
             } catch (Throwable ignored) {
             }

        	 chosen = tmpChosen;
        }

        var chosenDir = StringsKt.isBlank(chosen) ? null : new File(chosen);

        // The game root: the cached one, else the parent of the chosen game folder when
        // it holds default.xex (the saves folder's parent when it has none).
        File gameRoot = null;

        {
        	File tmpGameRoot;

        	try {
        		tmpGameRoot = GameSupport.cachedGameFolder;

        		if (tmpGameRoot == null) {
        			var  gameSettings = new GameSettings(context);
        			var chosenGameDirectory = gameSettings.getGameDirectory();
        			if (chosenGameDirectory.length() != 0) {
        				var dir = new File(chosenGameDirectory);
        				if (dir.isDirectory() && new File(dir, "default.xex").isFile())
        				{
        					tmpGameRoot = dir.getParentFile();

        					if (tmpGameRoot == null) {
        						tmpGameRoot = SaveBackups.getSavesDir(context, gameSettings).getParentFile();
        					}
        				}
        			}
        		}
        	} catch (Throwable ignored) {
        		tmpGameRoot = null;
        	}

        	gameRoot = tmpGameRoot;
        }

        List snapshotFacts;
        String snapshotNote;
        // Read into a local once, so the age and facts below all describe one snapshot even if the
        // cache is replaced meanwhile.
        Snapshot latestSnapshot = SnapshotLoader.cachedSnapshot;
        // The last measured storage picture, with its age. A report whose measurement
        // is hours old has to say so, and one with no measurement at all names the
        // reason instead of reporting cached zeroes.
        if (latestSnapshot == null) {
            snapshotFacts = CollectionsKt.emptyList();
            snapshotNote = "not measured (the PATCHES screen has not built it yet)";
        } else {
            var additionalPairs = new ArrayList<Pair>(16);

            var ageMillis = System.currentTimeMillis() - latestSnapshot.builtAt;
            // Age buckets: a negative age (the clock moved back) reads "unknown"; 45_000 ms gives
            // "45 s ago", 150_000 gives "2 min ago" and 7_500_000 gives "2 h ago", because the
            // division truncates.
            String ageText = (ageMillis < 0L) ? "unknown"
                    : HashStringUtils.concat((ageMillis < 0L) ? "an unknown time"
                    : ((ageMillis < 60_000L) ? (ageMillis / 1000L) + " s"
                    : ((ageMillis < 3_600_000L) ? (ageMillis / 60_000L) + " min"
                    : (ageMillis / 3_600_000L) + " h")), " ago");
            additionalPairs.add(new Pair("built", ageText));

            var snapShotError = latestSnapshot.error;

            if (snapShotError != null) {
                additionalPairs.add(new Pair("error",  ReportWriter.truncate(200, snapShotError)));
            }

            var state = latestSnapshot.state;

            String installedText;

            if (state.patch == null)
            {
                installedText = "none";
            }
            else
            {
            	var completeText = state.patch.complete ? "complete" : "incomplete";
            	var formattedByteSize = ReportWriter.formatSize(state.patch.bytes);
            	var kindName = state.patch.layout.name();
            	// Lower-cases the layout enum name with Locale.US, so the text does not change
            	// with the device locale.
            	var kindNameLowercased = HashStringUtils.toLowerCaseWithLocale(Locale.US, "US", kindName, Locale.US, "toLowerCase(...)");
                // Reads like "name · 3 CPK · size · complete · layout".
                installedText = state.patch.name + " \u00b7 " + state.patch.cpk
                        + " CPK \u00b7 " + formattedByteSize + " \u00b7 " + completeText
                        + " \u00b7 " + kindNameLowercased;
            }

            additionalPairs.add(new Pair("patch", installedText));

            {
            	String editedText;

            	if (state.edited == null)
            	{
            		editedText = "none";
            	} else {
            		editedText = state.edited.name + " \u00b7 " + ReportWriter.formatSize(state.edited.bytes)
                            + " \u00b7 " + state.edited.players + " players \u00b7 " + state.edited.teams
                            + " teams";
            	}

            	additionalPairs.add(new Pair("edited",  editedText));
            }

            // The two undo runs.
            additionalPairs.add(new Pair("previous patch", describeRun(state.patchBackup)));
            additionalPairs.add(new Pair("previous edit",  describeRun(state.editBackup)));

            // Once a snapshot exists, the layout and journal lines are always present.
            additionalPairs.add(new Pair("layout", state.patchLayout.name()));
            additionalPairs.add(new Pair("journal", state.journalPending ? "pending (an install was interrupted)" : "clear"));

            StorageFacts storage = latestSnapshot.storage;

            // Storage sizes appear only when the snapshot measured storage; a storage problem is
            // cut to 200 chars.
            if (storage != null) {
            	 additionalPairs.add(new Pair("game files", ReportWriter.formatSize(storage.game.bytes)));
            	 additionalPairs.add(new Pair("dlc", ReportWriter.formatSize(storage.dlc.bytes)));
            	 additionalPairs.add(new Pair("saves", ReportWriter.formatSize(storage.saves.bytes)));
            	 additionalPairs.add(new Pair("patch backups", ReportWriter.formatSize(storage.patchBackups.bytes)));
            	 additionalPairs.add(new Pair("staging", ReportWriter.formatSize(storage.staging.bytes)));
            	 additionalPairs.add(new Pair("logs", ReportWriter.formatSize(storage.logs.bytes)));
            	 additionalPairs.add(new Pair("captures", ReportWriter.formatSize(storage.captures.bytes)));
            	 additionalPairs.add(new Pair("free (measured)", ReportWriter.formatSize(storage.freeBytes) + " of " + ReportWriter.formatSize(storage.totalBytes)));

                var problem = storage.problem;

                if (problem != null)
                {
                    additionalPairs.add(new Pair("problem", ReportWriter.truncate(200, problem)));
                }

            }

            snapshotFacts = additionalPairs;
            snapshotNote = "";
        }

        String exitReasonsText;
        try {
            // A failing describeExitReasons becomes an "exit report failed:" line instead of
            // aborting the report, and a null result becomes "".
            exitReasonsText = GameSupport.describeExitReasons(context);
        } catch (Throwable ex) {
            exitReasonsText = HashStringUtils.concatStrings("exit report failed: ", ReportWriter.truncate(200, ex.toString()));
        }
        exitReasonsText = (exitReasonsText != null ?  exitReasonsText : "");

        var packageName = context.getPackageName();
        AppInfo appInfo = new AppInfo(packageName);
        Device device = collectDeviceInfo();

        // What the logs were processed against, as readable records rather than
        // patterns.
        ArrayList<String> rules = new ArrayList<>(8);
        rules.add("IPv4: 10.x.x.x, 192.168.x.x, 172.16-31.x.x and 169.254.x.x keep their shape; any other address becomes <address>");
        rules.add("IPv6 and MAC addresses become <address>");
        rules.add("a player name after \"as\" becomes \"<name>\"");
        rules.add("a quoted \"connect ...\" becomes \"connect <removed>\"");
        rules.add("a 16-hex user or mpdata id after u:, mpdata_ or user/ becomes <id>");
        rules.add("/data/user/0/<package> and /storage/emulated/0/Android/data/<package> become <app>");

        // The <game> rule is listed only when LogRedactor returns a non-empty game folder.
        if (LogRedactor.getGameFolder(context).length() > 0) {
            rules.add("the game folder path becomes <game>");
        }

        rules.add("the shared storage root becomes <home>");

        // Gathers candidate crash files from the files dir with FileNameFilter(3) and from
        // crash-history with FileNameFilter(4); a listing that fails or returns null adds nothing.
        var crashes = new ArrayList<File>(4);

        {
            File[] childrenMatching = null;

            try {
                childrenMatching = context.getFilesDir().listFiles(new FileNameFilter(3));
            } catch (Throwable ignored) {
            }

            if (childrenMatching != null)
            {
                crashes.addAll(ArraysKt.asList(childrenMatching));
            }
        }

        {
            File[] childrenMatching = null;

            try {
                childrenMatching = new File(context.getFilesDir(), "crash-history").listFiles(new FileNameFilter(4));
            } catch (Throwable ignored) {
            }

            if (childrenMatching != null)
            {
                crashes.addAll(ArraysKt.asList(childrenMatching));
            }
        }

        // The newest crash file gives the excerpt.
        File newest = null;
        long newestModified = 0L;

        // The first file seen always becomes newest; later files replace it only with a strictly
        // greater time, so on a tie the earlier one stays.
        for (File crash : crashes) {
            long modified = crash.lastModified();
            if (newest == null || newestModified < modified) {
                newest = crash;
                newestModified = modified;
            }
        }

        // Reads the newest crash file with an 8 KiB limit; with no crash file the excerpt is
        // empty.
        String crashExcerpt = (newest == null) ? "" : GameSupport.readFileTail(newest, 8 * 1024);

        InstallFacts facts;

        // Without a game root, the facts are the empty default.
        if (gameRoot == null) {
            facts = new InstallFacts();
        } else {
        	var statePropertyFile = new File(gameRoot, "patch-state.properties");
        	var installResultPropertyFile = new File(gameRoot, "patch-install-result.properties");
        	var channelLiveJsonFile = new File(gameRoot, "patch-install-live.properties");
        	var journalPropertyFileJournalPropertyFile = new File(gameRoot, "patch-journal.properties");

            // Each map is empty when its file is absent, over 256 KiB or unreadable.
            Map state = loadProperties(statePropertyFile);
            Map outcome = loadProperties(installResultPropertyFile);
            Map channelLiveJson = loadProperties(channelLiveJsonFile);
            Map journal = loadProperties(journalPropertyFileJournalPropertyFile);

            boolean live = channelLiveJsonFile.isFile();

            long liveFileLastAgeSeconds;

            {
            	var tmpLiveFileLastAgeSeconds = -1L;

            	if (channelLiveJsonFile.isFile())
            	{
            		// Age in whole seconds, clamped at 0 for a file time in the future; -1 marks a
            		// missing file. Example: now 1_000_000 ms and modified 940_500 ms give 59 s.
            		tmpLiveFileLastAgeSeconds = RangesKt.coerceAtLeast(((now - channelLiveJsonFile.lastModified()) / 1000L), 0L);
            	}

            	liveFileLastAgeSeconds = tmpLiveFileLastAgeSeconds;
            }

            boolean resultPoorDeviceVersion = installResultPropertyFile.isFile();

            long resultFileLastAgeSeconds;

            {
            	var tmpResultFileLastAgeSeconds = -1L;

            	if (installResultPropertyFile.isFile())
            	{
            		tmpResultFileLastAgeSeconds = RangesKt.coerceAtLeast(((now - installResultPropertyFile.lastModified()) / 1000L), 0L);
            	}

            	resultFileLastAgeSeconds = tmpResultFileLastAgeSeconds;
            }

            // Both files must exist for the comparison to mean anything; the flag is true only
            // when the result file is newer than the live file.
            boolean stateFileAndChannelLiveJsonFileExisting = installResultPropertyFile.isFile() && channelLiveJsonFile.isFile();

            boolean fileModifiedTimeMeaningfullyCompared = stateFileAndChannelLiveJsonFileExisting && (installResultPropertyFile.lastModified() > channelLiveJsonFile.lastModified());

            facts = new InstallFacts(
            		state,
            		outcome,
            		channelLiveJson,
            		journal,
            		live,
            		liveFileLastAgeSeconds,
            		resultPoorDeviceVersion,
            		resultFileLastAgeSeconds,
            		fileModifiedTimeMeaningfullyCompared);
        }

        String gameFolderText;

        try {
        	  // The checks run in order and the first failure names the reason, so an absent
        	  // folder never gets as far as the default.xex check.
        	  if (chosenDir == null)
              {
              	gameFolderText = "missing (no folder chosen)";
              }
              else if (!chosenDir.isDirectory())
              {
              	gameFolderText = "missing (the chosen folder is not there)";
              }
              else if (!new File(chosenDir, "default.xex").isFile())
              {
              	gameFolderText = "missing (no default.xex)";
              }
              else if (!chosenDir.canRead())
              {
              	gameFolderText = "missing (not readable; all-files access is off)";
              }
              else
              {
              	gameFolderText = "ok (default.xex present)";
              }
			}
        catch (Throwable ignored)
        {
        	gameFolderText = "missing (could not be checked)";
		}

        // Measures the volume of the chosen folder's parent, falling back to external files and
        // then to internal files when no folder is chosen or the folder has no parent. Example:
        // chosen "/storage/emulated/0/PES/game" measures "/storage/emulated/0/PES".
        var folderOrChildFolderToBeMeasured = (chosenDir == null || (chosenDir.getParentFile() == null))
        		? ((external == null) ? filesDir : external) : chosenDir.getParentFile();

        String spaceText;

        if (folderOrChildFolderToBeMeasured != null) {

            StatFs statFs = null;

            try {
                statFs = new StatFs(folderOrChildFolderToBeMeasured.getAbsolutePath());
            } catch (Throwable ignored) {
            }

            // StatFs throws for a path it cannot stat, which reads "not measured".
            if (statFs != null)
            {
                spaceText  = ReportWriter.formatSize(statFs.getAvailableBytes()) + " free of " + ReportWriter.formatSize(statFs.getTotalBytes());
            }
            else
            {
                spaceText = "not measured";
            }

        } else {
            spaceText = "not measured";
        }

        // The last 40 lines of game.log, or an empty list when no game.log was found.
        List gameLogLines = (gameLog == null) ? CollectionsKt.emptyList() : GameSupport.readTailLines(gameLog, 40);

        var recentUiEvents = new ArrayList<String>();

        for (String eventLine : uiEvents)
        {
            // Keeps only lines matching ReportWriter.uiEventPattern; the unfiltered uiEvents list
            // also goes into the report.
            if (ReportWriter.uiEventPattern.containsMatchIn(eventLine))
            {
                recentUiEvents.add(eventLine);
            }
        }

        var timedLines = new ArrayList<Pair> (CollectionsKt.collectionSizeOrDefault(recentUiEvents, 10));

        for (var eventLine : recentUiEvents)
        {
        	Long time = ReportWriter.parseLineTime(eventLine);
        	var timedLine = new Pair(time, eventLine);
        	timedLines.add(timedLine);
        }

        // One line with no readable time sends the whole tail down the file-order path, because
        // mixed timed and untimed lines cannot be sorted consistently.
        boolean allTimed = true;

        for (Pair timedLine : timedLines)
        {
            if (timedLine.getFirst() == null)
            {
                allTimed = false;
                break;
            }
        }

        List<String> eventsTail;

        // Lines whose time cannot be read keep their file order; otherwise the newest by time.
        if (!allTimed) {
        	eventsTail = CollectionsKt.takeLast(recentUiEvents, LINE_TAIL_KEEP);
        } else {
        	// Taking the last 20 after SortComparator(8)'s ordering gives the newest 20: with 35
        	// timed lines the latest 20 stay, and with fewer all of them stay.
        	var newest20 = (Iterable<Pair>) CollectionsKt.takeLast(CollectionsKt.sortedWith(timedLines, new SortComparator(8)), LINE_TAIL_KEEP);
        	var newestStrings = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(newest20, 10));

        	for (var p : newest20)
        	{
        		newestStrings.add((String) p.getSecond());
        	}

        	eventsTail = newestStrings;
        }

        // Three labelled free-space rows; a missing external dir or no chosen folder yields "not
        // measured (no folder)".
        ArrayList<Pair> storageSpace = new ArrayList<Pair>(4);

        addStorageSpace(storageSpace, "app internal", filesDir);
        addStorageSpace(storageSpace, "app external", external);
        addStorageSpace(storageSpace, "game volume", (chosenDir == null) ? null : chosenDir.getParentFile());

        var report = new DiagnosticReport(
        		appInfo,
        		device,
        		now,
        		note,
        		rules,
        		crashExcerpt,
        		facts,
        		gameFolderText,
        		spaceText,
        		uiEvents,
        		gameLogLines,
        		eventsTail,
        		exitReasonsText,
        		storageSpace,
        		snapshotFacts,
        		snapshotNote,
        		16);

        return  report;
    }

    /**
     * Reads a .properties file of at most 256 KiB (262144 bytes) into a map sorted by key; the
     * LinkedHashMap keeps that sorted insertion order. An absent, oversized or unparseable file
     * gives an empty map, so callers cannot tell these cases apart.
     */
    public static Map loadProperties(File file) {
        if (file.isFile() && file.length() <= 262144L) {
            Properties properties = new Properties();
            boolean loaded;
            // If closing the stream throws after a good load, the catch still sets loaded to false
            // and the result is empty.
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
                loaded = true;
            } catch (Throwable ignored) {
                loaded = false;
            }
            if (loaded) {
                Map<String, String> map = new LinkedHashMap<>();
                Set<String> names = properties.stringPropertyNames();
                for (String name : (List<String>) CollectionsKt.sorted(names)) {
                    String value = properties.getProperty(name);
                    // A null value is stored as "".
                    map.put(name, value == null ? "" : value);
                }
                return map;
            }
        }
        return MapsKt.emptyMap();
    }

    // ---- logcat ----

    /**
     * One {@code logcat} run from an argument vector, without a shell. Stdout goes through
     * {@code sanitize} into {@code sink}; stderr is collected on a side thread.
     */
    public static ProcessResult runLogcat(List<String> args, CountingOutputStream sink,
                                    Function1 sanitize) {
        // A second counter around sink counts only this run's bytes for its ProcessResult, while
        // sink keeps the running total for the whole entry.
        CountingOutputStream out = new CountingOutputStream(sink);
        StringBuilder meta = new StringBuilder();
        Process process = null;
        Throwable failure;
        try {
            // stderr is kept separate from stdout, so error text never lands in logcat.txt.
            process = new ProcessBuilder(args).redirectErrorStream(false).start();

            // The side thread appends to meta; as a daemon it does not keep the process alive.
            Thread errDrainer = new Thread(new DispatchTask(process, 5, meta));
            errDrainer.setDaemon(true);
            errDrainer.setName("diagnostics-logcat");
            errDrainer.start();
            try (InputStream stdout = process.getInputStream()) {
            	LineWriter lines = new LineWriter(out, sanitize);
                byte[] buffer = new byte[STREAM_BUFFER];
                int read;
                while (true) {
                	// A read that throws is treated as end of stream, and the bytes already
                	// written are kept.
                	try {
                		read = stdout.read(buffer);
                	} catch (Throwable ignored) {
                		read = -1;
                	}

                    if (read <= 0) {
                        break;
                    }
                    // LineWriter gets raw chunks and the sanitize function, and flushPending is
                    // called once stdout has ended.
                    lines.writeChunk(buffer, read);
                }
                lines.flushPending();
            }
            // waitFor comes only after stdout is drained, so the child is not left blocked on a
            // full pipe while this thread waits.
            int exit = process.waitFor();
            // Waits at most 2 s for the stderr thread; anything it appends after that is not in
            // the result.
            errDrainer.join(2000);
            return new ProcessResult(exit, out.bytesWritten, meta.toString());
        } catch (Throwable ex) {
            failure = ex;
        }
        // On failure the child is destroyed, and the result has exit -1 and the bytes written so
        // far, so addLogcat's fallback runs only when nothing was written.
        if (process != null) {
            try {
                process.destroy();
            } catch (Throwable ignored) {
            }
        }
        meta.append(ReportWriter.truncate(200, failure.toString()));
        return new ProcessResult(-1, out.bytesWritten, meta.toString());
    }

    /**
     * The log from the last "===== new run" marker on, at most 64 KB and cut after the
     * last complete line, with a note when no marker was found and the log's start was
     * taken instead.
     */
    public static Pair readRunMarker(File log) throws IOException {

    	// The file is read in 64 KiB chunks. Only the offset of the last marker is kept, and a
    	// second pass then reads the excerpt from that offset.
    	byte[] marker = runMarker;

        Long  offset = null;

        try (RandomAccessFile random = new RandomAccessFile(log, "r"))
        {
        	// Room for the up to marker.length - 1 carried bytes plus one 65536-byte read, which
        	// is exactly marker.length + 65535.
        	byte[]  buffer = new byte[marker.length + 65535];
        	int filled = 0;
            long base = 0;

            int read;

            while ((read = random.read(buffer, filled, 65536)) > 0) {
                int end = filled + read;

                // Compares bytes at every position; each later match overwrites offset, so the
                // last marker in the file wins. base counts the bytes already shifted out, so base
                // + index is an absolute file position.
                for (int index = 0; index + marker.length <= end; index++) {

                	boolean match = true;

                	if (buffer[index] == marker[0])
                	{
                		for (int j = 0; j < marker.length; j++)
                		{
                			if (buffer[index + j] != marker[j])
                			{
                				match = false;
                				break;
                			}
                		}

                		if (match)
                		{
                			offset = base + index;
                            index += marker.length - 1; // resume after this marker
                		}
                	}

                }

                // Keep a marker's worth of tail so a marker split across reads is still found.
                int keep = Math.min(marker.length - 1, end);

                // Example: after a first 65536-byte read, keep is 12, so bytes 65524 to 65535 move
                // to the front and base becomes 65524; a marker starting at file position 65530 is
                // then found at index 6, giving offset 65524 + 6.
                System.arraycopy(buffer, end - keep, buffer, 0, keep);
                base += end - keep;
                filled = keep;
            }
        }

        // Without a marker, the excerpt starts at the beginning of the file.
        long start = (offset != null) ? offset : 0L;
        byte[] bytes;

        try (var raf = new RandomAccessFile(log, "r"))
        {
        	 // At most 64 KiB from start. A 100000-byte log with its last marker at 90000 gives
        	 // 10000 bytes; a marker at 10000 gives only the first 65536 bytes after it; a start
        	 // at or past the end gives nothing.
        	 int size = (int) RangesKt.coerceIn(raf.length() - start, 0L, 65536L);

        	 if (size <= 0)
        	 {
                 bytes = new byte[0];
             }
        	 else
        	 {
        		 raf.seek(start);
        		 bytes = new byte[size];
        		 int total = 0;

        		 // Loops because one read may return fewer bytes than asked; if the file shrank
        		 // meanwhile, only what was read is kept.
        		 for (int read; total < size && (read = raf.read(bytes, total, size - total)) > 0;) {
        			 total += read;
        		 }

        		 if (total != size)
        		 {
        			 bytes = Arrays.copyOf(bytes, total);
        		 }
        	 }
        }

        // Cut after the last newline; text without one is kept whole.
        int cut = bytes.length - 1;

        while (cut >= 0 && bytes[cut] != '\n') {
            cut--;
        }

        // "a\nb" becomes "a\n" and "abc" stays whole; cutting just after a '\n' also keeps a
        // multi-byte UTF-8 character from being split at the end.
        cut = (cut >= 0) ? cut + 1 : bytes.length;
        String text = new String(bytes, 0, cut, Charsets.UTF_8);

        // The note states the copied amount through formatSize(65536).
        String comment = (offset != null) ? "" : HashStringUtils.concatStrings("no run marker; copied the first ", ReportWriter.formatSize(65536L));

        return new Pair(text, comment);
    }

    /**
     * Appends one (label, text) pair: a null dir gives "not measured (no folder)", a StatFs that
     * cannot be created gives "not measured", and otherwise the text is "available free of total".
     */
    public static void addStorageSpace(ArrayList list, String label, File dir) {
        if (dir == null) {
            list.add(new Pair(label, "not measured (no folder)"));
            return;
        }
        StatFs statFs = null;
        try {
            statFs = new StatFs(dir.getAbsolutePath());
        } catch (Throwable ignored) {
        }
        String spaceText;
        if (statFs == null) {
            spaceText = "not measured";
        } else {
            spaceText = ReportWriter.formatSize(statFs.getAvailableBytes()) + " free of " + ReportWriter.formatSize(statFs.getTotalBytes());
        }
        list.add(new Pair(label, spaceText));
    }

    public static void addTextEntry(ZipOutputStream zip, ArrayList<FileEntry> entries, String name, String text,
                                    long time, Function1 redact) {
        // A null redactor, or one that returns null, leaves the text unchanged.
        try {
            if (redact != null) {
                String redacted = (String) redact.invoke(text);
                if (redacted != null) {
                    text = redacted;
                }
            }
            // The record's size is the UTF-8 byte length, not the char count: "é" is one char but
            // two bytes.
            byte[] bytes = text.getBytes(Charsets.UTF_8);
            try {
                ZipEntry entry = new ZipEntry(name);
                if (time > 0L) {
                    entry.setTime(time);
                }
                zip.putNextEntry(entry);
                zip.write(bytes);
                zip.closeEntry();
                entries.add(new FileEntry(name, bytes.length, time, bytes.length == 0 ? PresenceState.EMPTY : PresenceState.PRESENT, ""));
            } catch (Throwable ex) {
                // Same close-or-rethrow recovery as the file entries.
                try {
                    zip.closeEntry();
                } catch (Throwable closeFailure) {
                    throw ex;
                }
                Log.w(TAG, "could not add ".concat(name), ex);
                entries.add(new FileEntry(name, 0L, time, PresenceState.ERROR, ""));
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Assemble the ZIP and return the finished file (or the reason there is none).
     */
	public final InstallDone createZip(Context context, String note) {
        // Prefers the app's external "diagnostics" folder; if that is null or cannot be created,
        // falls back to files/diagnostics, and if neither works, returns a result with no file.
        File dir = context.getExternalFilesDir("diagnostics");

        if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
        {
        	File fallback = new File(context.getFilesDir(), "diagnostics");

            if (!fallback.isDirectory() && !fallback.mkdirs())
            {
            	dir = null;
            }
            else
            {
            	dir = fallback;
            }
        }

        if (dir == null)
        {
        	String noFolder = context.getString(2131558506);

			return  new InstallDone(null, 0L, noFolder);
        }

        try {
            // Before starting, deletes leftover files that FileNameFilter(0) accepts; listing
            // errors and failed deletes are ignored.
            File[] old = dir.listFiles(new FileNameFilter(0));

            if (old != null)
            {
            	for (File temp : old)
                {
            		temp.delete();
                }
            }

        } catch (Throwable ignored) {
        }

        // A free-space reading that fails does not block the export.
        long free = Long.MAX_VALUE;

        try
        {
        	free = dir.getUsableSpace();
        }
        catch (Throwable ignored)
        {
        }

        // For example, 1.5 MiB of usable space stops here with the "full" message before any file
        // is created.
        if (free < MIN_FREE_BYTES)
        {
        	String fullMessage = context.getString(R.string.diagnostics_failed_full);

            return new InstallDone(null, 0L, fullMessage);
        }

        // Local time to the second, formatted with Locale.US so the digits stay ASCII.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());

        // "0.3.0-patches (pes2018)" turns into "0.3.0-patches--pes2018-", which collapses and
        // trims to "0.3.0-patches-pes2018".
        String version = sanitizeFileName("0.3.0-patches (pes2018)", "dev");

        String model;
        {
        	// A blank model falls back to Build.DEVICE.
        	var tmpModel = Build.MODEL;
            if (StringsKt.isBlank(tmpModel))
            {
            	tmpModel =  Build.DEVICE;
            }

            model = tmpModel;
        }

        // For example, "pes2018-diagnostics-0.3.0-patches-pes2018-<stamp>-Pixel-7".
        var fileBaseName = "pes2018-diagnostics-" + version + "-" + stamp + "-" + sanitizeFileName(model, "device");

        var output = new File(dir, HashStringUtils.concat(fileBaseName, ".zip"));
        // The ZIP is written under the .tmp name and renamed only after it is closed, so a failure
        // midway never leaves a partial file under the final name.
        var temp = new File(dir, HashStringUtils.concat(fileBaseName, ".zip.tmp"));

        var now = System.currentTimeMillis();
        ArrayList<FileEntry> entries = new ArrayList<>();
        DiagnosticReport report;

        try {
            report = gatherReport(this, context, note, now);
        } catch (Throwable ex) {
            // A field that could not be gathered is a field that says so.
            Log.e(TAG, "could not gather every fact", ex);

            var packageName = context.getPackageName();
            var app = new AppInfo(packageName);
            var device = collectDeviceInfo();

            // The fallback report carries only the app, device, time and note; every other field
            // is null.
            report = new DiagnosticReport(app, device, now, note, null, null, null, null, null, null, null, null,
            		null, null, null, null, 131056);
        }

        // Entries go in this order: game logs, crash files, state, logcat, then report.txt and
        // manifest.json. Closing the stream finishes the ZIP, and a close failure lands in the
        // catch like any other.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(temp), 64 * 1024))) {

            addGameLogs(context, zip, entries);
            addCrashFiles(context, zip, entries);
            addStateFiles(context, zip, entries, now);
            addLogcat(context, zip, entries, now);

            // report.txt lists the entries written before it; manifest.json also lists report.txt.
            String reportText = ReportWriter.buildReport(DiagnosticReport.copyWith(report, null, CollectionsKt.toList(entries), 131055));
            // report.txt goes through mapper variant 3 before it is written.
            var reportTransformer = new ContextStringMapper(context, 3);

            addTextEntry(zip, entries, "report.txt", reportText, now, reportTransformer);

            // This second copy is taken after report.txt is recorded, so the manifest lists it;
            // the note given to the manifest goes through LogRedactor.redactNote, and the manifest
            // text itself gets no redactor.
            List entriesWithReport = CollectionsKt.toList(entries);
            addTextEntry(zip, entries, "manifest.json",
                    ReportWriter.buildManifest(DiagnosticReport.copyWith(report, LogRedactor.redactNote(context, note), entriesWithReport, 131047)),
                    now, null);
        } catch (Throwable ex) {
            // The partial .tmp is deleted, and the user gets describeWriteError's message.
            try {
                temp.delete();
            } catch (Throwable ignored) {
            }

            Log.e(TAG, "the zip could not be written", ex);

            var errorText = describeWriteError(context, ex);

            return new InstallDone(null, 0L, errorText);
        }

        // An earlier ZIP with the same name (same second and model) is removed first, so the
        // rename has no existing target.
        if (output.exists())
        {
            try {
                output.delete();
            } catch (Throwable ignored) {
            }
        }

        // If the rename fails, the .tmp is deleted and a generic failure is returned; the final
        // name never holds a partial file.
        if (!temp.renameTo(output)) {
            try {
                temp.delete();
            } catch (Throwable ignored) {
            }

            var failure = context.getString(R.string.diagnostics_failed_generic, "the ZIP could not be moved into place");

            return new InstallDone(null, 0L, failure);
        }

        // Past the first three in sort order, exports older than ten minutes are removed;
        // the new one always stays.
        long renameMillis = System.currentTimeMillis();

        File[] filesInExportDir = null;

        try
        {
            filesInExportDir = dir.listFiles(new FileNameFilter(1));
        }
        catch (Throwable ignored)
        {
        }

        if (filesInExportDir != null)
        {
            // Example: with five exports in SortComparator(4)'s order, positions 0 to 2 stay, and
            // positions 3 and 4 are deleted only if their lastModified is at least 600000 ms
            // before renameMillis.
            List filesSorted = ArraysKt.sortedWith(filesInExportDir, new SortComparator(4));

            for (int i = 0; i < filesSorted.size(); i++)
            {
                var oldFile = (File) filesSorted.get(i);

                if (!oldFile.getAbsolutePath().equals(output.getAbsolutePath())
                        && i >= 3 && (renameMillis - oldFile.lastModified()) >= 10 * 60 * 1000L)
                {
                    try
                    {
                        oldFile.delete();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // The result carries the finished file and its size; a failed size read reports 0.
        long zipSize = 0L;

        try
        {
            zipSize = output.length();
        }
        catch (Throwable ignored) {
        }

        return new InstallDone(output, zipSize, null);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the same Throwable is thrown as it is.
        throw (T) thrown;
    }
}
