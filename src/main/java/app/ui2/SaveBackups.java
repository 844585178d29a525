package app.ui2;

import android.app.ActivityManager;
import android.content.Context;

import files.FileIO;
import kotlin.collections.ArraysKt;

import kotlin.collections.CollectionsKt;

import text.StringChecks;
import text.StringUtils;

import kotlin.sequences.SequencesKt;

import util.MathUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The save-data backups: zips of the save folders, kept in the app's files dir, and their restore. */
public abstract class SaveBackups {

    /**
     * backupSaves keeps the first five backups in listBackups' order and deletes every one after
     * them.
     */
    private static final int MAX_BACKUPS = 5;

    /** Folders inside the saves folder that are not saves and never go into a backup. */
    public static final Set EXCLUDED_FOLDER_NAMES = MathUtil.setOf(new String[]{"patch-backups", "patch-staging"});

    /** The same set under the name the restore and backup callers read. */
    public static final Set excludedFolderNames = EXCLUDED_FOLDER_NAMES;

    /** The most bytes one backup may hold, counted on the real (decompressed) files. */
    private static final long MAX_DECOMPRESSED = 512L << 20;

    /** The most bytes one save folder, or one entry of a backup, may hold. */
    private static final long MAX_SAVE_UNITS = 100L << 20;

    /**
     * Every entry backupSaves writes starts with this; restoreSaves rejects the whole archive at
     * the first entry that does not.
     */
    private static final String SAVES_PREFIX = "saves/";

    /**
     * Back up every save folder into one new zip, keeping the newest {@link #MAX_BACKUPS} and deleting
     * the rest. Quiet when there is nothing to back up; on any failure the partial zip is deleted.
     */
    public static void backupSaves(Context context, GameSettings prefs) {
        // When there are no save folders nothing is created, not even the backup folder.
        File saves = saveDirFor(context, prefs);
        if (listSaveFolders(saves).isEmpty()) {
            return;
        }
        File dir = backupDir(context);
        dir.mkdirs();
        // Names are "auto-" plus a timestamp to the second, so a second backup in the same second
        // opens the same file and writes over it.
        File zip = new File(dir, "auto-" + timestamp() + ".zip");
        try {
            // Sizes first, on the real files, whose length is their own.
            ArrayList<File> folders = new ArrayList<>();
            long total = 0L;
            // Folders are taken in listSaveFolders' sorted name order, and the bounds below are
            // applied one folder at a time in that order.
            for (Object name : listSaveFolders(saves)) {
                File folder = new File(saves, (String) name);
                long size;
                if (folder.isFile()) {
                    size = folder.length();
                } else {
                    // A folder's size is the sum of the lengths of the files its filtered walk
                    // yields.
                    Iterator files = SequencesKt.filter(FileIO.walk(folder), new Transform(13)).iterator();
                    size = 0L;
                    while (files.hasNext()) {
                        size += ((File) files.next()).length();
                    }
                }
                // An empty folder, or one over the per-save bound, is left out.
                if (size <= 0L || size > MAX_SAVE_UNITS) {
                    continue;
                }
                // A folder that would take the backup over its total bound is left out.
                if (total + size > MAX_DECOMPRESSED) {
                    continue;
                }
                total += size;
                folders.add(folder);
            }
            // Every folder was left out, so no zip is written and no old backup is trimmed.
            if (folders.isEmpty()) {
                return;
            }
            try (FileOutputStream out = new FileOutputStream(zip)) {
                zipFolders(folders, out);
            }
        } catch (Throwable e) {
            zip.delete(); // a partial backup isn't a backup -- and never fail the caller over it
            return;
        }
        // Only a whole new backup displaces an old one -- trim after the write succeeds, not before.
        for (Object backup : CollectionsKt.drop(listBackups(context), MAX_BACKUPS)) {
            ((File) backup).delete();
        }
    }

    /** Whether the game's own ":game" process is among the running processes. */
    public static boolean isGameRunning(Context context) {
        // The instanceof check also covers a null service.
        Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager am = service instanceof ActivityManager ? (ActivityManager) service : null;
        if (am == null) {
            return false;
        }
        String game = context.getPackageName() + ":game";
        // getRunningAppProcesses may return null, which counts as not running.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null && !processes.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (game.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the game holds the saves now: while its ":game" process runs, a restore only tells the
     * player to quit the game first.
     */
    public static boolean hasAccess(Context context) {
        return isGameRunning(context);
    }

    /** The backups in the backup folder, sorted; empty when the folder cannot be listed. */
    public static List<File> listBackups(Context context) {
        // listFiles returns null when the folder is missing or unreadable, and that gives the
        // empty list.
        File[] files = backupDir(context).listFiles(new FileNameFilter(7));
        return files != null ? ArraysKt.sortedWith(files, new SortComparator(14)) : CollectionsKt.emptyList();
    }

    /** Where backups live: "save_backups" in the external files dir, or in the internal one when there is none. */
    public static File backupDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable.
        File external = context.getExternalFilesDir(null);
        return new File(external == null ? context.getFilesDir() : external, "save_backups");
    }

    /** The sorted names of the save folders in saves, without ".bak" folders and the excluded names. */
    public static List listSaveFolders(File saves) {
        File[] files = saves.listFiles();
        List list;
        if (files != null) {
            ArrayList<File> folders = new ArrayList<>();
            for (File file : files) {
                // Only folders are listed; plain files directly in saves never are.
                if (file.isDirectory()) {
                    String name = file.getName();
                    if (!StringChecks.endsWith(name, ".bak", true) && !EXCLUDED_FOLDER_NAMES.contains(file.getName())) {
                        folders.add(file);
                    }
                }
            }
            ArrayList<String> names = new ArrayList<>(folders.size());
            for (File folder : folders) {
                names.add(folder.getName());
            }
            list = CollectionsKt.sorted(names);
        } else {
            list = CollectionsKt.emptyList();
        }
        return list;
    }

    /**
     * Restore a save backup into the game's saves folder -- the inverse of {@link #backupSaves}. The
     * archive is first unpacked into a staging folder beside saves and checked; nothing live is touched
     * until it is whole. The current saves folder is then moved aside to "saves.before-restore-" plus a
     * timestamp and the staged one takes its place. Throws {@link IllegalArgumentException} on an archive
     * that is not a save backup, is empty, is too large or names a path outside the saves folder.
     * Returns the number of files restored.
     */
    public static int restoreSaves(File saves, InputStream archive) {
        try {
            // The absolute form gives a relative saves path a parent to stage beside.
            File parent = saves.getAbsoluteFile().getParentFile();
            if (parent == null) {
                throw new IllegalStateException("no folder above " + saves);
            }
            // Staging sits beside saves, so the final renameTo moves a folder within the same
            // parent.
            File staging = new File(parent, "saves.restoring");
            FileIO.deleteRecursively(staging); // a dead run's own remains
            staging.mkdirs();
            try {
                int count = 0;
                long totalWritten = 0L;
                try (ZipInputStream zin = new ZipInputStream(archive instanceof BufferedInputStream
                        ? (BufferedInputStream) archive : new BufferedInputStream(archive, 8192))) {
                    ZipEntry entry;
                    while ((entry = zin.getNextEntry()) != null) {
                        // Backslashes become '/' before the prefix and path checks, so both checks
                        // see the same form.
                        String name = StringChecks.replaceChar(entry.getName(), '\\', '/');
                        if (!StringChecks.startsWith(name, SAVES_PREFIX)) {
                            throw new IllegalArgumentException("not a save backup: " + name);
                        }
                        // The header's size is only a claim (-1 when unknown): the copy below also
                        // bounds the bytes the entry actually yields.
                        if (entry.getSize() > MAX_SAVE_UNITS) {
                            throw new IllegalArgumentException("a save package in the backup is too large");
                        }
                        // Canonicalising resolves ".." and links before the check. For example,
                        // "saves/../x" resolves beside staging and is rejected.
                        File outCanon = new File(staging, StringUtils.removePrefix(name, SAVES_PREFIX)).getCanonicalFile();
                        // The added separator also rejects a sibling such as "saves.restoring2",
                        // and an entry naming staging itself ("saves/").
                        if (!StringChecks.startsWith(outCanon.getPath(), staging.getCanonicalPath() + File.separator)) {
                            throw new IllegalArgumentException("a path outside the saves: " + name);
                        }
                        if (entry.isDirectory()) {
                            outCanon.mkdirs();
                            continue;
                        }
                        File outParent = outCanon.getParentFile();
                        if (outParent != null) {
                            outParent.mkdirs();
                        }
                        try (FileOutputStream fileOut = new FileOutputStream(outCanon)) {
                            byte[] buffer = new byte[65536];
                            long entryBytes = 0L;
                            while (true) {
                                // read returns -1 at the end of the current entry, which ends the
                                // copy of this file only.
                                int read = zin.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                entryBytes += read;
                                totalWritten += read;
                                // The bounds count decompressed bytes, not the header's claim. The
                                // check runs before the write, so no file ever holds more than the
                                // bound.
                                if (entryBytes > MAX_SAVE_UNITS || totalWritten > MAX_DECOMPRESSED) {
                                    throw new IllegalArgumentException("the backup is larger than a save can be");
                                }
                                fileOut.write(buffer, 0, read);
                            }
                        }
                        // getTime is -1 when the entry carries no time; the file then keeps the
                        // time it was written.
                        if (entry.getTime() > 0L) {
                            outCanon.setLastModified(entry.getTime()); // the save's own date
                        }
                        // Only files are counted; directory entries are not.
                        count++;
                    }
                }
                // An empty backup would replace the live saves with nothing.
                if (count == 0) {
                    throw new IllegalArgumentException("the backup is empty");
                }

                // Only now does the backup touch the live saves -- everything it holds is on disk.
                File previous = null;
                // With no current saves folder, nothing is moved aside and nothing needs putting
                // back.
                if (saves.exists()) {
                    // The timestamp gives each restore its own aside folder, and none of them is
                    // deleted here.
                    previous = new File(parent, "saves.before-restore-" + timestamp());
                    if (!saves.renameTo(previous)) {
                        throw new IllegalStateException("could not move the current saves aside");
                    }
                }
                if (!staging.renameTo(saves)) {
                    // Put the old saves back where they were.
                    if (previous != null) {
                        // The exception below is thrown whether or not this rename succeeds.
                        previous.renameTo(saves);
                    }
                    throw new IllegalStateException("could not put the restored saves in place");
                }
                return count;
            } finally {
                FileIO.deleteRecursively(staging);
            }
        } catch (IOException e) {
            // The IOException reaches the caller unchanged but undeclared.
            throw sneakyThrow(e);
        }
    }

    /** The saves folder beside the game folder; beside the external files dir when no game folder is set. */
    public static File saveDirFor(Context context, GameSettings prefs) {
        // An empty game directory counts as unset.
        String path = prefs.getGameDirectory();
        if (path.length() == 0) {
            path = null;
        }
        File gameDir = path != null ? new File(path) : null;
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        if (gameDir != null) {
            // For example, a game folder "/a/b/game" gives "/a/b/saves". A game folder with no
            // parent falls back to the files dir.
            File parent = gameDir.getParentFile();
            if (parent != null) {
                base = parent;
            }
        }
        return new File(base, "saves");
    }

    public static String timestamp() {
        // Locale.US keeps the digits ASCII, and the fixed-width pattern makes names sort by time
        // as text within one time zone.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    /**
     * Writes the files of every folder into one zip on out, each under "saves/" plus the folder's own
     * name. Entries that are not folders are skipped. Returns the number of files written.
     */
    public static int zipFolders(ArrayList<File> folders, OutputStream out) {
        try {
            // Closing the zip stream also closes out.
            try (ZipOutputStream zout = new ZipOutputStream(out instanceof BufferedOutputStream
                    ? (BufferedOutputStream) out : new BufferedOutputStream(out, 8192))) {
                int count = 0;
                for (File folder : folders) {
                    // Only folders are zipped; a plain file passed in is skipped.
                    if (!folder.isDirectory()) {
                        continue;
                    }
                    Iterator files = SequencesKt.filter(FileIO.walk(folder), new Transform(14)).iterator();
                    while (files.hasNext()) {
                        File file = (File) files.next();
                        // For example, folder "slot1" with the relative path data/a.bin gives
                        // entryName "saves/data/a.bin" and zipName "saves/slot1/data/a.bin".
                        // restoreSaves strips "saves/" and writes slot1/data/a.bin into the new
                        // saves folder.
                        String entryName = SAVES_PREFIX + FileIO.invariantPath(FileIO.relativeTo(file, folder));
                        // The folder's own name, then its files under it.
                        String zipName = SAVES_PREFIX + folder.getName() + "/" + StringUtils.removePrefix(entryName, SAVES_PREFIX);
                        ZipEntry entry = new ZipEntry(zipName);
                        // restoreSaves gives the restored file this time back.
                        entry.setTime(file.lastModified());
                        zout.putNextEntry(entry);
                        try (FileInputStream in = new FileInputStream(file)) {
                            MathUtil.copyTo(in, zout, 8192);
                        }
                        zout.closeEntry();
                        count++;
                    }
                }
                return count;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** The saves folder, as {@link #saveDirFor}. */
    public static File getSavesDir(Context context, GameSettings prefs) {
        return saveDirFor(context, prefs);
    }

    /** The backup folder, as {@link #backupDir}. */
    public static File getBackupDir(Context context) {
        return backupDir(context);
    }

    /** Zips the save folders into out, as {@link #zipFolders}. */
    public static int writeZip(ArrayList<File> folders, OutputStream out) {
        return zipFolders(folders, out);
    }

    // Rethrows a checked exception without declaring it, so the methods keep their signatures.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast is never checked and the original exception is thrown
        // as is. Callers write "throw sneakyThrow(e)" so the compiler sees a throw.
        throw (T) thrown;
    }
}
