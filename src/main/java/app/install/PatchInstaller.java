/*
 * Installs a patch's CPK files and its save slots from a source archive or folder into a game
 * folder as one journaled transaction. `install` runs the steps in order. It validates the plan
 * and takes the lock, then settles any earlier journal and checks free space. Next it copies and
 * extracts each planned entry into a per-install staging folder, re-verifies that folder, writes
 * the journal, and swaps staged folders into place with backups. Every step in the swap is
 * recorded in the journal file, so `rollBack` (on failure or cancel) and `recover` (at startup)
 * can undo or finish an interrupted transaction. The static `RUNNING` flag and the lock file, held
 * between `tryAcquireLock` and `releaseLock`, keep two operations from running at once.
 */
package app.install;

import app.archive.ArchiveEntryReader;
import app.archive.ArchiveFormat;
import app.archive.ArchiveSource;
import app.archive.DpFileListEntry;
import app.archive.PatchPlan;
import app.archive.PatchSourceEntry;
import app.archive.PlannedCpk;
import app.archive.PlannedDpFileList;
import app.archive.PlannedSave;
import app.archive.SavePayload;
import app.archive.SaveHeaderReader;
import app.archive.DirectoryKind;
import app.archive.StfsEntry;
import app.archive.StfsException;
import app.archive.StfsPackage;
import app.archive.StfsRead;
import app.format.PatchSupport;
import app.prefs.HashStringUtils;
import app.slots.SlotKindRegistry;
import app.ui2.ActionHandler;
import app.ui2.ProcessNameProvider;
import app.ui2.StartupTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class PatchInstaller {

    /**
     * Accepted only as a whole-string match, so the caller's creator string must be 1 to 64
     * characters drawn from letters, digits, dot, underscore and hyphen. For example "my-patch_1"
     * passes, while "my patch" fails on its space and falls back to a random UUID.
     */
    public static final Regex SAFE_NAME_PATTERN = new Regex("[A-Za-z0-9._-]{1,64}");
    /**
     * Exactly 64 hex digits in either case. `install` rejects any selected save whose planned
     * data.bin digest fails this, so every later case-insensitive digest comparison has a real
     * digest on the plan side.
     */
    public static final Regex SHA256_PATTERN = new Regex("[0-9a-fA-F]{64}");
    /**
     * Process-wide guard shared by every instance because it is static. `tryAcquireLock` sets it
     * with a compare-and-set, so only one caller wins, and `releaseLock` clears it.
     */
    public static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /** The same flag under the name GameSupport reads it by. */
    public static final AtomicBoolean INSTALLING = RUNNING;

    /**
     * 64 MiB (67,108,864 bytes). When backup metadata is written, a DpFileList.bin or data.bin at
     * or under this size is hashed. A larger file gets only its byte count.
     */
    private static final long MAX_DP_FILE_LIST_SIZE = 64L * 1024 * 1024;
    /**
     * Fixed 64 MiB figure handed unchanged to every `InstallSpace` that `planRequirements` builds.
     */
    private static final long TRANSACTION_RESERVE = 64L * 1024 * 1024;

    /**
     * Root of every path this class touches: staging, backups, journal, lock and slot folders.
     * `resolveGamePath` confines journal paths to its canonical form.
     */
    public final File gameRoot;
    /**
     * Invoked by `planRequirements` with the game root. Its numeric result, clamped to at least
     * zero, is passed into `InstallSpace` as the fifth value.
     */
    public final Function1 bufferPool;
    /**
     * Left null by the constructor. When set, `install` reports the STAGED, JOURNAL_READY and
     * COMMITTED steps with a null argument, and `swapIntoPlace` reports OLD_MOVED and NEW_MOVED
     * with the slot.
     */
    public final Function2 progressListener;

    /**
     * Parent of the per-install work folders, each named by its install id. `loadJournal` deletes
     * everything inside it once no rollback is pending.
     */
    public final File stagingDir;
    public final File backupDir;
    /**
     * While this file exists, a transaction is unfinished. `install` refuses to start if it is
     * still present after `loadJournal` has tried to settle it.
     */
    public final File journalFile;
    /**
     * Written with a start time on acquire and deleted on release. An existing lock file does not
     * block acquisition, because `tryAcquireLock` replaces it; only the in-memory flag refuses a
     * second caller.
     */
    public final File lockFile;

    public PatchInstaller(File gameRoot) {
        // Supplies the function that `planRequirements` calls to learn the bytes available at the
        // game root.
        ValueMapper freeSpace = new ValueMapper(4);
        this.gameRoot = gameRoot;
        this.bufferPool = freeSpace;
        this.progressListener = null;
        this.stagingDir = new File(gameRoot, "patch-staging");
        this.backupDir = new File(gameRoot, "patch-backups");
        this.journalFile = new File(gameRoot, "patch-journal.properties");
        this.lockFile = new File(gameRoot, ".patch-install.lock");
    }

    /**
     * Re-checks the staged tree against the plan after copying and before the journal is written.
     * The checks cover sizes, digests, header fields, required companions and stray files. Any
     * mismatch throws `RecoveryException`, which `install` reports as a VERIFY failure before it
     * discards the staging.
     */
    public static void verifyStagedFiles(File staging, PatchPlan plan, InstallSelection selection)
            throws RecoveryException, IOException, NoSuchAlgorithmException {
        if (selection.patch) {
            // All PATCH files sit flat in this one folder, so only regular files directly inside
            // it are considered.
            File patchDir = new File(staging, "dlc/SYSTEM00000000");
            if (!patchDir.isDirectory()) {
                throw new RecoveryException("no staged PATCH folder", null);
            }
            File[] listed = patchDir.listFiles();
            List<File> staged;
            if (listed != null) {
                staged = new ArrayList<>();
                for (File file : listed) {
                    if (file.isFile()) {
                        staged.add(file);
                    }
                }
            } else {
                // An unlistable folder yields no files, which then fails the DpFileList.bin lookup
                // just below.
                staged = (List<File>) (List<?>) CollectionsKt.emptyList();
            }
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(staged, 10));
            LinkedHashMap<String, File> byName = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (File file : staged) {
                // Names are keyed in lower case under `Locale.US`, so every lookup below ignores
                // case regardless of the default locale. If two staged files differ only in case,
                // the one listed later replaces the earlier one in the map.
                byName.put(file.getName().toLowerCase(Locale.US), file);
            }
            File dpFile = byName.get("dpfilelist.bin");
            if (dpFile == null) {
                throw new RecoveryException("no staged DpFileList.bin", null);
            }
            PlannedDpFileList dpFileList = plan.dpFileList;
            // The size comparison is cheap and runs before the whole file is read into memory for
            // hashing.
            if (dpFile.length() != dpFileList.size) {
                throw new RecoveryException("staged DpFileList.bin is " + dpFile.length() + " bytes, expected "
                        + dpFileList.size + " (the CON is not written)", null);
            }
            // The full file is read once and used both for the digest and for parsing its entry
            // list.
            byte[] bytes = FilesKt.readBytes(dpFile);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            if (!Hex.encode(digest).equalsIgnoreCase(dpFileList.sha256)) {
                throw new RecoveryException("staged DpFileList.bin SHA-256 differs from the scan", null);
            }
            ArrayList<DpFileListEntry> entries;
            try {
                entries = PatchSupport.parseFileList(bytes);
            } catch (StfsException e) {
                throw new RecoveryException(HashStringUtils.concatStrings("staged DpFileList.bin: ", e.getMessage()), e);
            }
            // Every name the staged list references must exist among the staged files, matched
            // without regard to case.
            for (DpFileListEntry entry : entries) {
                if (byName.get(entry.name.toLowerCase(Locale.US)) == null) {
                    throw new RecoveryException("DpFileList.bin references " + entry.name + ", which was not staged", null);
                }
            }
            List<PlannedCpk> cpks = plan.cpks;
            for (PlannedCpk cpk : cpks) {
                File file = byName.get(cpk.innerName.toLowerCase(Locale.US));
                String name = cpk.innerName;
                if (file == null) {
                    throw new RecoveryException(name.concat(" was not staged"), null);
                }
                // Each planned CPK must match its planned inner size exactly and begin with the
                // "CPK " signature checked by `hasCpkMagic`.
                if (file.length() != cpk.size || !hasCpkMagic(file)) {
                    throw new RecoveryException(name.concat(": staged size or CPK magic is wrong"), null);
                }
            }
            // The allowed set is DpFileList.bin, .xcontent (copied from the live slot by
            // `copyEntries`) and the planned CPK names. Any other regular file in the PATCH
            // staging fails the install.
            HashSet<String> expected = new HashSet<>();
            expected.add("dpfilelist.bin");
            expected.add(".xcontent");
            for (PlannedCpk cpk : cpks) {
                expected.add(cpk.innerName.toLowerCase(Locale.US));
            }
            for (File file : staged) {
                if (!expected.contains(file.getName().toLowerCase(Locale.US))) {
                    throw new RecoveryException(HashStringUtils.concatStrings("unexpected file in the PATCH staging: ", file.getName()), null);
                }
            }
        }
        // Save slots are checked whether or not PATCH was selected. The PATCH entry in this list
        // is skipped because the block above has already handled it.
        ArrayList<InstallSlot> slots = selection.selectedSlots();
        for (InstallSlot slot : slots) {
            if (slot != InstallSlot.PATCH) {
                PlannedSave save = null;
                ArrayList<PlannedSave> saves = plan.saves;
                for (PlannedSave candidate : saves) {
                    // The first planned save whose kind maps to this slot is used. The plan is not
                    // expected to contain two saves of one kind.
                    if (SlotKindRegistry.kindOf(candidate.slot) == slot) {
                        save = candidate;
                        break;
                    }
                }
                if (save == null) {
                    throw new RecoveryException(HashStringUtils.concat3("no ", slot.displayName(), " save in the plan"), null);
                }
                File slotDir = new File(staging, slot.path);
                if (!slotDir.isDirectory()) {
                    throw new RecoveryException("no staged ".concat(slot.displayName()), null);
                }
                File dataBin = new File(slotDir, "data.bin");
                if (!dataBin.isFile() || dataBin.length() != save.dataBinSize) {
                    throw new RecoveryException(slot.displayName().concat("/data.bin has the wrong size"), null);
                }
                // The file is hashed again from disk, with no progress tracker, rather than
                // trusting the digest taken while it was written.
                if (!computeSha256(dataBin, null, new ProcessNameProvider(6)).equalsIgnoreCase(save.dataBinSha256)) {
                    throw new RecoveryException(slot.displayName().concat("/data.bin SHA-256 differs"), null);
                }
                // Reads up to 36 header bytes. A shorter file leaves the tail zeroed, and
                // `parseHeader` also receives the real length to judge it.
                byte[] header = new byte[36];
                InputStream stream = new FileInputStream(dataBin);
                try {
                    int read;
                    for (int offset = 0; offset < 36; offset += read) {
                        read = stream.read(header, offset, 36 - offset);
                        if (read <= 0) {
                            break;
                        }
                    }
                } catch (Throwable e) {
                    CloseableKt.closeFinally(stream, e);
                    throw e;
                }
                CloseableKt.closeFinally(stream, null);
                SavePayload parsed;
                try {
                    parsed = SaveHeaderReader.parseHeader(dataBin.length(), header);
                } catch (StfsException e) {
                    throw new RecoveryException(slot.displayName() + "/data.bin: " + e.getMessage(), e);
                }
                // The parsed version and counts must equal the payload recorded at scan time,
                // which catches a save that changed between scan and install.
                if (!parsed.equals(save.payload)) {
                    throw new RecoveryException(slot.displayName().concat("/data.bin has the wrong version or counts"), null);
                }
                // data.inf is required only when the scan found one, which is shown by a recorded
                // name.
                if (save.dataInfName != null && !new File(slotDir, "data.inf").isFile()) {
                    throw new RecoveryException(slot.displayName().concat("/data.inf is missing"), null);
                }
                // data.png is checked only when the plan recorded its size, and then that size
                // must match exactly.
                Long pngSize = save.dataPngSize;
                if (pngSize != null) {
                    File png = new File(slotDir, "data.png");
                    if (!png.isFile() || png.length() != pngSize.longValue()) {
                        throw new RecoveryException(slot.displayName().concat("/data.png is wrong"), null);
                    }
                }
                // The set of names a save slot folder may hold. Names are compared in lower case,
                // so "DATA.BIN" is accepted as well.
                Set<String> allowed = SetsKt.setOf(new String[]{"data.bin", "data.inf", "data.png", ".xcontent"});
                File[] files = slotDir.listFiles();
                // If the folder cannot be listed, the stray-file check is skipped. The required
                // files above have already been confirmed.
                if (files != null) {
                    ArrayList<File> found = new ArrayList<>();
                    for (File file : files) {
                        if (file.isFile()) {
                            found.add(file);
                        }
                    }
                    for (File file : found) {
                        if (!allowed.contains(file.getName().toLowerCase(Locale.US))) {
                            throw new RecoveryException("unexpected file in " + slot.displayName() + ": " + file.getName(), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Produces the work list that `copyEntries` walks. It holds one CPK entry per planned CPK,
     * then the DpFileList, when PATCH is selected, and then one entry per save whose kind is
     * selected. Each entry carries its source path as its label. The subtype chosen here decides
     * which branch of `writeEntry` handles it.
     */
    public static ArrayList<SlotSize> buildEntries(PatchPlan plan, InstallSelection selection) {
        ArrayList<SlotSize> entries = new ArrayList<>();
        if (selection.patch) {
            List<PlannedCpk> cpks = plan.cpks;
            for (PlannedCpk cpk : cpks) {
                entries.add(new DataSlotSize(cpk.sourcePath, cpk));
            }
            PlannedDpFileList dpFileList = plan.dpFileList;
            entries.add(new UnsizedSlotSize(dpFileList.sourcePath, dpFileList));
        }
        ArrayList<PlannedSave> saves = plan.saves;
        for (PlannedSave save : saves) {
            InstallSlot slot = SlotKindRegistry.kindOf(save.slot);
            // Saves are filtered by slot kind, so a plan save whose kind was not selected is never
            // copied.
            if (selection.includes(slot)) {
                entries.add(new OffsetSlotSize(save.sourcePath, slot, save));
            }
        }
        return entries;
    }

    // Total bytes for progress reporting, never below one.
    public static long requiredSpace(PatchPlan plan, InstallSelection selection, InstallSpace space) {
        ArrayList<PlannedSave> saves = plan.saves;
        long total = space.stagingBytes;
        // For CON sources, each CPK and selected save adds its outer container size on top of the
        // staging bytes, because those containers are read through the tracker before extraction.
        // For example, 1,000 staging bytes plus CPK containers of 500 and 300 gives 1,800. Folder
        // sources add only the save containers, which `copyEntry` hashes through the tracker.
        if (plan.sourceKind != ArchiveFormat.FOLDER) {
            if (selection.patch) {
                List<PlannedCpk> cpks = plan.cpks;
                for (PlannedCpk cpk : cpks) {
                    try {
                        total = Math.addExact(total, cpk.outerSize);
                    } catch (ArithmeticException e) {
                        total = Long.MAX_VALUE;
                    }
                }
            }
            for (PlannedSave save : saves) {
                if (selection.includes(SlotKindRegistry.kindOf(save.slot))) {
                    try {
                        total = Math.addExact(total, save.outerSize);
                    } catch (ArithmeticException e) {
                        total = Long.MAX_VALUE;
                    }
                }
            }
        } else {
            for (PlannedSave save : saves) {
                if (selection.includes(SlotKindRegistry.kindOf(save.slot))) {
                    try {
                        total = Math.addExact(total, save.outerSize);
                    } catch (ArithmeticException e) {
                        total = Long.MAX_VALUE;
                    }
                }
            }
        }
        // Clamped to at least 1, so a selection with nothing to size still yields a positive total
        // for `ProgressTracker`.
        return RangesKt.coerceAtLeast(total, 1L);
    }

    /**
     * Streams one package entry into `target` through a `CancellableOutputStream` that carries the
     * tracker, label and cancel check. It returns the byte count reported by `copyEntry`. Callers
     * compare that count with the planned size. A failure while closing after a successful flush
     * is ignored.
     */
    public static long extractTo(StfsPackage pkg, StfsEntry entry, File target, ProgressTracker tracker, String label,
                                 StartupTask cancel) throws IOException, NoSuchAlgorithmException {
        File parent = target.getParentFile();
        if (parent != null) {
            // Parent folders are created on demand, so callers may pass any file inside a fresh
            // staging slot folder.
            parent.mkdirs();
        }
        CancellableOutputStream out = new CancellableOutputStream(new FileOutputStream(target), tracker, label, cancel);
        try {
            StfsRead read = pkg.copyEntry(entry, out);
            out.flush();
            return read.bytes;
        } finally {
            try {
                out.close();
            } catch (Throwable unused) {
            }
        }
    }

    /**
     * Extracts one planned item from an opened CON package into staging. Each `SlotSize` subtype
     * has its own branch with the checks that type needs. Checked exceptions leave unchanged
     * through `sneakyThrow`, so a `StfsException` still reaches `withArchive`, which converts it.
     */
    public static void writeEntry(StfsPackage pkg, SlotSize entry, File staging, ProgressTracker tracker, StartupTask cancel) {
        try {
            if (entry instanceof DataSlotSize) {
                DataSlotSize staged = (DataSlotSize) entry;
                PlannedCpk cpk = staged.source;
                StfsEntry inner = pkg.findEntry(cpk.innerName);
                String label = staged.label;
                String name = cpk.innerName;
                if (inner == null) {
                    throw new RecoveryException(label + ": no " + name + " inside the CON", null);
                }
                long expected = cpk.size;
                long actual = inner.size;
                // A directory entry, or an entry whose size differs from the scan, is refused
                // before any byte is written.
                if (inner.directory || actual != expected) {
                    throw new RecoveryException(label + ": " + name + " is " + actual + " bytes, expected " + expected, null);
                }
                // `resolveOutputFile` checks the name, keeps the result inside the slot folder and
                // removes any earlier file of that name.
                File target = resolveOutputFile(staging, staged.slot, name);
                long written = extractTo(pkg, inner, target, tracker, label, cancel);
                if (written != expected) {
                    throw new RecoveryException(name + ": wrote " + written + " of " + expected + " bytes", null);
                }
                // A size match alone is not enough, so the written file must also begin with the
                // CPK signature.
                if (!hasCpkMagic(target)) {
                    throw new RecoveryException(name.concat(": staged file has no CPK magic"), null);
                }
            } else if (entry instanceof UnsizedSlotSize) {
                UnsizedSlotSize staged = (UnsizedSlotSize) entry;
                PlannedDpFileList dpFileList = staged.source;
                StfsEntry inner = pkg.findEntry(dpFileList.innerName);
                String label = staged.label;
                String name = dpFileList.innerName;
                if (inner == null) {
                    throw new RecoveryException(label + ": no " + name + " inside the CON", null);
                }
                long expected = dpFileList.size;
                long actual = inner.size;
                if (inner.directory || actual != expected) {
                    throw new RecoveryException(label + ": " + name + " is " + actual + " bytes, expected " + expected, null);
                }
                File target = resolveOutputFile(staging, staged.slot, name);
                long written = extractTo(pkg, inner, target, tracker, label, cancel);
                if (written != expected) {
                    throw new RecoveryException(name + ": wrote " + written + " of " + expected + " bytes", null);
                }
                // The DpFileList is re-read from disk and hashed after writing, and must equal the
                // digest recorded at scan time.
                if (!computeSha256(target, null, new ProcessNameProvider(6)).equalsIgnoreCase(dpFileList.sha256)) {
                    throw new RecoveryException(name.concat(": SHA-256 differs from the scan"), null);
                }
            } else if (entry instanceof OffsetSlotSize) {
                OffsetSlotSize staged = (OffsetSlotSize) entry;
                PlannedSave save = staged.source;
                // A save CON must hold data.bin. data.inf and data.png are handled further down.
                StfsEntry inner = pkg.findEntry("data.bin");
                String label = staged.label;
                if (inner == null) {
                    throw new RecoveryException(label.concat(": no data.bin"), null);
                }
                long expected = save.dataBinSize;
                long actual = inner.size;
                if (inner.directory || actual != expected) {
                    throw new RecoveryException(label + ": data.bin is " + actual + " bytes, expected " + expected, null);
                }
                InstallSlot slot = staged.slot;
                File dataBin = resolveOutputFile(staging, slot, "data.bin");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                FileOutputStream fileOut = new FileOutputStream(dataBin);
                CancellableOutputStream progressOut = new CancellableOutputStream(fileOut, tracker, label, cancel);
                // The digest stream sits outermost, so it hashes exactly the bytes passed on to
                // the progress and cancel layer and then to the file. This spares a second read of
                // data.bin.
                OutputStream out = new DigestOutputStream(progressOut, digest);
                long written;
                try {
                    written = pkg.copyEntry(inner, out).bytes;
                } finally {
                    try {
                        out.close();
                    } catch (Throwable unused) {
                    }
                }
                // Both the reported count and the on-disk length must equal the planned size, for
                // example 4096 reported against 4096 on disk.
                if (written != expected || dataBin.length() != expected) {
                    throw new RecoveryException(label + ": data.bin wrote " + written + " of " + expected + " bytes", null);
                }
                byte[] hash = digest.digest();
                if (!Hex.encode(hash).equalsIgnoreCase(save.dataBinSha256)) {
                    throw new RecoveryException(label.concat(": data.bin SHA-256 differs from the scan"), null);
                }
                // Unlike `verifyStagedFiles`, this read fails outright when fewer than 36 header
                // bytes can be read.
                byte[] header = new byte[36];
                FileInputStream in = new FileInputStream(dataBin);
                try {
                    int offset = 0;
                    while (offset < 36) {
                        int read = in.read(header, offset, 36 - offset);
                        if (read <= 0) {
                            break;
                        }
                        offset += read;
                    }
                    if (offset != 36) {
                        throw new RecoveryException(label + ": data.bin header is truncated", null);
                    }
                } catch (Throwable e) {
                    CloseableKt.closeFinally(in, e);
                    throw e;
                }
                CloseableKt.closeFinally(in, null);
                SavePayload parsed;
                try {
                    parsed = SaveHeaderReader.parseHeader(dataBin.length(), header);
                } catch (StfsException e) {
                    throw new RecoveryException(label + ": " + e.getMessage(), e);
                }
                // The version and counts parsed from the freshly written header must match the
                // scan, or the save has changed since it was planned.
                if (!parsed.equals(save.payload)) {
                    throw new RecoveryException(label.concat(": data.bin version/counts differ from the scan"), null);
                }
                // data.inf is optional unless the scan recorded a name for it. When present as a
                // file, it is extracted whatever its size, and the written count must match the
                // entry size.
                StfsEntry info = pkg.findEntry("data.inf");
                if (save.dataInfName != null && info == null) {
                    throw new RecoveryException(label.concat(": the scanned data.inf is gone"), null);
                }
                if (info != null && !info.directory
                        && extractTo(pkg, info, resolveOutputFile(staging, slot, "data.inf"), tracker, label, cancel) != info.size) {
                    throw new RecoveryException(label.concat(": data.inf is truncated"), null);
                }
                StfsEntry png = pkg.findEntry("data.png");
                Long pngSize = save.dataPngSize;
                // data.png is extracted only when the plan recorded its size. A png present in the
                // CON without a planned size is left out of staging.
                if (pngSize != null) {
                    if (png == null || png.directory || png.size != pngSize.longValue()) {
                        throw new RecoveryException(label.concat(": data.png is missing or has the wrong size"), null);
                    }
                    if (extractTo(pkg, png, resolveOutputFile(staging, slot, "data.png"), tracker, label, cancel) != pngSize.longValue()) {
                        throw new RecoveryException(label.concat(": data.png is truncated"), null);
                    }
                }
            } else {
                // Reached only for a `SlotSize` subtype that none of the three branches handles.
                throw new NoWhenBranchMatchedException();
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reports whether a file begins with the four ASCII bytes "CPK " (with a trailing space), read
     * as ISO-8859-1. A file shorter than four bytes returns false without being opened.
     */
    public static boolean hasCpkMagic(File file) throws IOException {
        if (file.length() < 4L) {
            return false;
        }
        byte[] magic = new byte[4];
        InputStream stream = new FileInputStream(file);
        try {
            int read;
            for (int offset = 0; offset < 4; offset += read) {
                read = stream.read(magic, offset, 4 - offset);
                if (read <= 0) {
                    break;
                }
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(stream, e);
            throw e;
        }
        CloseableKt.closeFinally(stream, null);
        return new String(magic, Charsets.ISO_8859_1).equals("CPK ");
    }

    /**
     * Builds the slot status keys that `install` writes after commit. The prefixes patch., edit.
     * and system. are the same ones `restoreSlotProperties` picks out per slot. One millisecond
     * timestamp is shared by every slot recorded in a single call.
     */
    public static LinkedHashMap<String, String> buildStatusProperties(PatchPlan plan, InstallSelection selection) {
        LinkedHashMap<String, String> props = new LinkedHashMap<>();
        String now = String.valueOf(System.currentTimeMillis());
        if (selection.patch) {
            props.put("patch.name", plan.name);
            props.put("patch.source", plan.sourceKind.name());
            props.put("patch.sourceLabel", plan.sourceLabel);
            props.put("patch.installedAt", now);
            List<PlannedCpk> cpks = plan.cpks;
            props.put("patch.cpks", String.valueOf(cpks.size()));
            props.put("patch.bytes", String.valueOf(plan.cpkBytes));
            PlannedDpFileList dpFileList = plan.dpFileList;
            props.put("patch.dpBytes", String.valueOf(dpFileList.size));
            props.put("patch.dpSha256", dpFileList.sha256);
            // The manifest is one line per planned CPK, with no limit on how many are listed.
            props.put("patch.manifest", CollectionsKt.joinToString(cpks, "\n", "", "", -1, "...", new ValueMapper(6)));
        }
        ArrayList<PlannedSave> saves = plan.saves;
        if (selection.editedData) {
            PlannedSave edit = null;
            for (PlannedSave save : saves) {
                // The first planned save of the EDIT kind supplies the edit metadata. If none
                // exists, no edit keys are written even though edited data was selected.
                if (save.slot == DirectoryKind.EDIT) {
                    edit = save;
                    break;
                }
            }
            if (edit != null) {
                String title = edit.dataInfName;
                // A save without a data.inf name is recorded under the generic title.
                props.put("edit.name", title == null ? "Edit save" : title);
                SavePayload header = edit.payload;
                props.put("edit.version", String.valueOf(header.version));
                props.put("edit.players", String.valueOf(header.players));
                props.put("edit.teams", String.valueOf(header.teams));
                props.put("edit.bytes", String.valueOf(edit.dataBinSize));
                props.put("edit.installedAt", now);
            }
        }
        if (selection.system) {
            props.put("system.installedAt", now);
            PlannedSave system = null;
            for (PlannedSave save : saves) {
                if (save.slot == DirectoryKind.SYSTEM) {
                    system = save;
                    break;
                }
            }
            if (system != null) {
                // The system digest and size come from the plan, not from the installed files.
                props.put("system.dataSha256", system.dataBinSha256);
                props.put("system.bytes", String.valueOf(system.dataBinSize));
            }
        }
        return props;
    }

    /**
     * Moves the sidecar "<name>.properties" that sits beside `file` to the matching spot beside
     * `target`, so backup metadata follows a renamed backup folder. A missing sidecar is not an
     * error. A rename is tried first, then a copy followed by deletion. Any error is swallowed, so
     * a sidecar problem never fails a move of the backup itself.
     */
    public static void moveSidecarProperties(File file, File target) {
        File info = new File(file.getParentFile(), HashStringUtils.concat(file.getName(), ".properties"));
        if (!info.isFile()) {
            return;
        }
        File targetDir = target.getParentFile();
        if (targetDir != null) {
            targetDir.mkdirs();
        }
        File destination = new File(target.getParentFile(), HashStringUtils.concat(target.getName(), ".properties"));
        try {
            // An existing destination sidecar is removed first, because the rename will not
            // overwrite it.
            if (destination.exists()) {
                destination.delete();
            }
            if (!info.renameTo(destination)) {
                FilesKt.copyTo(info, destination, true, 8192);
                info.delete();
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Opens a CON package, hands it to `visitor` and always closes it, both on success and on a
     * throw. A `StfsException` raised while opening or inside the visitor becomes a
     * `RecoveryException` prefixed with the file's name.
     */
    public static void withArchive(File file, Function1 visitor) throws RecoveryException, IOException, NoSuchAlgorithmException {
        try {
            StfsPackage pkg = PatchSupport.openPackage(file);
            try {
                visitor.invoke(pkg);
            } catch (Throwable e) {
                CloseableKt.closeFinally(pkg, e);
                throw e;
            }
            CloseableKt.closeFinally(pkg, null);
        } catch (StfsException e) {
            throw new RecoveryException(file.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Hashes a file in 1 MiB reads and returns the digest as hex. The cancel function is checked
     * before every read and throws `CancelledException` when it returns true. The tracker is
     * optional, and when given it receives each chunk's size under the file's name.
     */
    public static String computeSha256(File file, ProgressTracker tracker, Function0 cancel) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1048576];
        FileInputStream stream = new FileInputStream(file);
        try {
            while (true) {
                if ((Boolean) cancel.invoke()) {
                    throw new CancelledException();
                }
                int read = stream.read(buffer);
                if (read <= 0) {
                    break;
                }
                digest.update(buffer, 0, read);
                if (tracker != null) {
                    tracker.addBytes(read, file.getName());
                }
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(stream, e);
            throw e;
        }
        CloseableKt.closeFinally(stream, null);
        return Hex.encode(digest.digest());
    }

    /**
     * Counts the bytes of a path. A missing path gives 0 and a regular file gives its length. For
     * a directory, the lengths of the walked entries that pass the `ValueMapper(5)` filter are
     * summed.
     */
    public static long sizeOfTree(File file) {
        long total = 0L;
        if (!file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        FileTreeWalk walk = FilesKt.walk(file, FileWalkDirection.TOP_DOWN);
        ValueMapper onlyFiles = new ValueMapper(5);
        Sequence filtered = SequencesKt.filter(walk, onlyFiles);
        Iterator files = filtered.iterator();
        while (files.hasNext()) {
            total += ((File) files.next()).length();
        }
        return total;
    }

    /**
     * Copies a source stream into `file` through a 1 MiB buffer and returns the hex SHA-256 of
     * exactly the bytes written. The cancel function is checked before each read. A negative
     * `expectedSize` turns off the size check. For example, expecting 5,000 bytes and reading
     * 4,096 throws "read 4096 of 5000 bytes from the source".
     */
    public static String copyStreamAndHash(InputStream input, File file, long expectedSize, ProgressTracker tracker,
                                           String label, StartupTask cancel) throws RecoveryException, IOException,
            NoSuchAlgorithmException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileOutputStream fileOut = new FileOutputStream(file);
        long total = 0L;
        try {
            BufferedOutputStream out = new BufferedOutputStream(fileOut, 1048576);
            try {
                byte[] buffer = new byte[1048576];
                while (true) {
                    if ((Boolean) cancel.invoke()) {
                        throw new CancelledException();
                    }
                    int read = input.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    long count = read;
                    total += count;
                    tracker.addBytes(count, label);
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(out, e);
                throw e;
            }
            // Both streams are closed in nested order, so the buffered bytes reach the file before
            // the file stream is closed, even when a write throws.
            CloseableKt.closeFinally(out, null);
        } catch (Throwable e) {
            CloseableKt.closeFinally(fileOut, e);
            throw e;
        }
        CloseableKt.closeFinally(fileOut, null);
        // The size is checked only after the file is fully closed, so a mismatch is judged on
        // complete data.
        if (expectedSize >= 0L && total != expectedSize) {
            throw new RecoveryException(label + ": read " + total + " of " + expectedSize + " bytes from the source", null);
        }
        return Hex.encode(digest.digest());
    }

    /**
     * Maps a staged file name to its place inside the slot's staging folder and prepares it for
     * writing. The name must pass `isSafeFileName`. The slot folder is created on demand. The
     * canonical parent of the result must be the slot folder itself, so a name that resolves
     * elsewhere, for example through a link, is refused. Any existing file at that place is
     * deleted.
     */
    public static File resolveOutputFile(File staging, InstallSlot slot, String name) throws RecoveryException, IOException {
        if (!PatchSupport.isSafeFileName(name)) {
            throw new RecoveryException("unsafe file name: ".concat(name), null);
        }
        String folder = slot.path;
        File slotDir = new File(staging, folder);
        // `mkdirs` returns false when the folder already exists, so failure is reported only when
        // it is still not a directory.
        if (!slotDir.mkdirs() && !slotDir.isDirectory()) {
            throw new IllegalStateException(HashStringUtils.concatStrings("cannot create ", slotDir.getPath()));
        }
        File target = new File(slotDir, name);
        if (!Intrinsics.areEqual(target.getCanonicalFile().getParentFile(), slotDir.getCanonicalFile())) {
            throw new RecoveryException(name + " escapes " + folder, null);
        }
        // Earlier content is removed, so a retried extraction never writes over leftover bytes.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException(HashStringUtils.concatStrings("cannot replace ", target.getPath()));
        }
        return target;
    }

    /**
     * Records the outcome of `loadJournal` in recovery.properties under the game root: the install
     * id, restored slots, discarded staging bytes, whether a committed install was kept, and any
     * problems. Every error is swallowed, so writing the report can never make `recover` fail.
     */
    public final void writeRecoveryFile(RecoveryOutcome outcome) {
        File root = this.gameRoot;
        try {
            Properties props = new Properties();
            props.put("version", "1");
            props.put("time", String.valueOf(System.currentTimeMillis()));
            String str = outcome.installId;
            RecoveryReport rec = outcome.report;
            if (str != null) {
                props.put("installId", str);
            }
            props.put("restoredSlots", CollectionsKt.joinToString(rec.restoredSlots, ",", "", "", -1, "...", new ValueMapper(2)));
            props.put("discardedStagingBytes", String.valueOf(outcome.discardedStagingBytes));
            props.put("committedInstallKept", String.valueOf(rec.committedInstallKept));
            props.put("problems", CollectionsKt.joinToString(rec.problems, " | ", "", "", -1, "...", new ValueMapper(3)));
            File target = new File(root, "recovery.properties");
            File tmp = new File(root, "recovery.properties.tmp");
            FileOutputStream os = new FileOutputStream(tmp);
            try {
                props.store(os, "PES 2018 patch recovery");
                // The temporary file is synced before it is renamed, so the file that appears
                // under the final name already has its contents on disk.
                os.getFD().sync();
            } catch (Throwable th) {
                CloseableKt.closeFinally(os, th);
                throw th;
            }
            CloseableKt.closeFinally(os, null);
            try {
                // An atomic replace is tried first. Where the file system refuses it, a plain
                // replacing move is used.
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unused) {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable unused2) {
        }
    }

    /**
     * Acquires the single-operation lock. The flag is claimed with compare-and-set first, then the
     * game root is checked, then the lock file is rewritten with a start time. Returns false if
     * another holder has the flag or the root is missing. On any failure after claiming, the flag
     * is cleared and the lock file deleted before the error is rethrown, so a failed attempt
     * leaves nothing held.
     */
    public final boolean tryAcquireLock() {
        try {
            File root = this.gameRoot;
            File file = this.lockFile;
            AtomicBoolean running = RUNNING;
            if (!running.compareAndSet(false, true)) {
                return false;
            }
            try {
                if (!root.isDirectory()) {
                    running.set(false);
                    return false;
                }
                if (file.exists()) {
                    file.delete();
                }
                FilesKt.writeText(file, "started=" + System.currentTimeMillis() + "\n", Charsets.UTF_8);
                root.getCanonicalFile();
                return true;
            } catch (Throwable th) {
                running.set(false);
                try {
                    file.delete();
                } catch (Throwable th2) {
                }
                throw th;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Replaces one slot's status keys with those saved in `properties`. Saved keys carrying the
     * slot's prefix are applied. Keys of that prefix that are currently stored but absent from the
     * saved set are removed. For example, saved {patch.name, patch.cpks} against stored
     * {patch.name, patch.manifest} applies two keys and removes patch.manifest. If no saved key
     * has the prefix, the slot's keys are cleared entirely.
     */
    public final void restoreSlotProperties(InstallSlot slot, Properties properties) throws IOException {
        int ordinal = slot.ordinal();
        String prefix;
        // Slot ordinals 0, 1 and 2 map to the patch., edit. and system. prefixes. Any other
        // ordinal throws.
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                prefix = "system.";
            } else {
                prefix = "edit.";
            }
        } else {
            prefix = "patch.";
        }
        LinkedHashMap<String, String> apply = new LinkedHashMap<>();
        ArrayList<String> tagged = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            // Prefix matching is case-sensitive.
            if (StringsKt.startsWith(key, prefix, false)) {
                tagged.add(key);
            }
        }
        for (String key : tagged) {
            apply.put(key, properties.getProperty(key));
        }
        File root = this.gameRoot;
        if (apply.isEmpty()) {
            PatchSupport.clearSlotProperties(root, slot);
            return;
        }
        ArrayList<String> present = new ArrayList<>();
        // The keys currently stored for this slot are read afresh from the patch state, so
        // removals reflect what is on disk now.
        for (String key : PatchSupport.readPatchState(root).stringPropertyNames()) {
            if (StringsKt.startsWith(key, prefix, false)) {
                present.add(key);
            }
        }
        Set current = CollectionsKt.toSet(present);
        Collection<String> applied = apply.keySet();
        Set obsolete;
        if (applied.isEmpty()) {
            obsolete = CollectionsKt.toSet(current);
        } else {
            LinkedHashSet<Object> leftOver = new LinkedHashSet<>();
            for (Object key : current) {
                if (!applied.contains(key)) {
                    leftOver.add(key);
                }
            }
            obsolete = leftOver;
        }
        PatchSupport.updatePatchState(root, apply, obsolete);
    }

    /**
     * Builds the transaction journal for the selected slots. Each slot starts as PENDING with its
     * live, staged, backup and previous-backup paths. All paths are stored relative to the game
     * root with forward slashes, and `resolveGamePath` turns them back into files. The journal
     * starts in the STAGING_READY phase and records the work folder, so `rollBack` can delete it.
     */
    public final Journal buildJournal(InstallSelection selection, BackupAction backupAction, File staging, String installId) {
        // One second-resolution stamp serves every slot in this call, so backups made together
        // share a folder name.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        ArrayList<JournalSlot> slots = new ArrayList<>();
        File root = this.gameRoot;
        ArrayList<InstallSlot> selected = selection.selectedSlots();
        for (InstallSlot slot : selected) {
            boolean hadActive = slotDirectory(slot).exists();
            File backups = this.backupDir;
            String label = slot.label;
            File backup;
            // A backup place is assigned only when the slot currently has a live folder. A slot
            // installed for the first time has nothing to move aside.
            if (hadActive) {
                switch (backupAction) {
                    case NONE:
                        // The old slot is discarded together with the staging folder.
                        backup = new File(staging, "discard-".concat(label));
                        break;
                    // KEEP and FREE_OLD both back up under backups/<label>/<stamp>. If that name
                    // is taken, "-1", "-2" and so on are appended until a free name is found. With
                    // stamp and stamp-1 already present, stamp-2 is chosen.
                    default: {
                        File slotBackups = new File(backups, label);
                        backup = new File(slotBackups, stamp);
                        int suffix = 1;
                        while (backup.exists()) {
                            backup = new File(slotBackups, stamp + "-" + suffix);
                            suffix++;
                        }
                        break;
                    }
                }
            } else {
                backup = null;
            }
            File[] generations;
            File previousBackup;
            // With KEEP, the newest existing backup generation is recorded together with a
            // temporary place inside staging. `swapIntoPlace` moves it there before `clearSlot`
            // empties the slot's backups, and `rollBack` moves it back. On commit the staging
            // folder is deleted, and that copy goes with it.
            if (backupAction == BackupAction.KEEP && hadActive && (generations = new File(backups, label).listFiles()) != null) {
                ArrayList<File> dirs = new ArrayList<>();
                for (File generation : generations) {
                    if (generation.isDirectory()) {
                        dirs.add(generation);
                    }
                }
                // The newest backup has the greatest timestamp name.
                File latest = null;
                for (File dir : dirs) {
                    if (latest == null || latest.getName().compareTo(dir.getName()) < 0) {
                        latest = dir;
                    }
                }
                previousBackup = latest;
            } else {
                previousBackup = null;
            }
            String folder = slot.path;
            // The staged path always points inside this install's work folder, one subfolder per
            // slot path.
            String stagedPath = FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(new File(staging, folder), root));
            String backupPath = backup != null ? FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(backup, root)) : null;
            String previousPath = previousBackup != null ? FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(previousBackup, root)) : null;
            String previousTempPath = previousBackup != null
                    ? FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(new File(staging, "previous-backup-".concat(label)), root)) : null;
            slots.add(new JournalSlot(slot, SlotState.PENDING, hadActive, folder, stagedPath, backupPath, previousPath,
                    previousTempPath));
        }
        // The journal's time is taken when it is built, not when it is first written.
        return new Journal(installId, Operation.INSTALL, JournalPhase.STAGING_READY, slots, System.currentTimeMillis(),
                FilesKt.getInvariantSeparatorsPath(FilesKt.relativeTo(staging, root)));
    }

    /**
     * Deletes the staging root only when it is an empty directory, so other installs' work folders
     * are never touched. Errors are ignored.
     */
    public final void removeEmptyStagingDir() {
        File dir = this.stagingDir;
        try {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null && files.length == 0) {
                    dir.delete();
                }
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Deletes one install's work folder, ignoring errors, then removes the staging root if that
     * left it empty.
     */
    public final void discardStaging(File work) {
        try {
            FilesKt.deleteRecursively(work);
        } catch (Throwable unused) {
        }
        removeEmptyStagingDir();
    }

    /**
     * Deletes every backup generation of a slot, including sidecar .properties files, which also
     * live in that folder. A generation that fails to delete is skipped without stopping the rest.
     */
    public final void clearSlot(InstallSlot slot) {
        File[] files = new File(backupDir, slot.label).listFiles();
        if (files != null) {
            for (File generation : files) {
                try {
                    FilesKt.deleteRecursively(generation);
                } catch (Throwable unused) {
                }
            }
        }
    }

    /**
     * Copies every planned entry from the source into staging in a single pass over the source
     * reader, in the source's own order. Pending work is keyed by source path. Each matching file
     * entry is removed from the map and copied at most once, so a second occurrence of that path
     * is ignored. Anything still pending at the end means the source changed since the scan.
     * Afterwards each selected slot's live .xcontent, if present, is copied into its staging
     * folder.
     */
    public final void copyEntries(ArchiveSource source, PatchPlan plan, InstallSelection selection, File staging,
                                  ProgressTracker tracker, StartupTask cancel) throws RecoveryException, IOException,
            NoSuchAlgorithmException {
        LinkedHashMap<String, SlotSize> pending = new LinkedHashMap<>();
        ArrayList<SlotSize> entries = buildEntries(plan, selection);
        for (SlotSize entry : entries) {
            pending.put(entry.label, entry);
        }
        // Two planned entries with the same source path collapse into one map key. For example,
        // three entries sharing two paths give a map of 2 against a list of 3.
        if (pending.size() != buildEntries(plan, selection).size()) {
            throw new RecoveryException("the plan uses one source entry twice", null);
        }
        ArchiveEntryReader reader;
        try {
            reader = source.openEntryReader();
        } catch (Throwable e) {
            // Only the message of the open failure is kept, and the cause is dropped.
            throw new RecoveryException(HashStringUtils.concatStrings("cannot open the source again: ", e.getMessage()), null);
        }
        try {
            while (true) {
                // Cancellation is checked before each source entry, not only inside the copies.
                if ((Boolean) cancel.invoke()) {
                    throw new CancelledException();
                }
                PatchSourceEntry entry = reader.next();
                if (entry == null) {
                    break;
                }
                if (!entry.isDirectory) {
                    SlotSize target = pending.remove(entry.path);
                    if (target != null) {
                        copyEntry(target, entry, reader, staging, tracker, cancel);
                    }
                }
            }
        } finally {
            try {
                reader.close();
            } catch (Throwable unused) {
            }
        }
        if (!pending.isEmpty()) {
            Set<String> missing = pending.keySet();
            // The error names at most the first three missing paths.
            throw new RecoveryException("the source no longer contains ".concat(
                    CollectionsKt.joinToString(CollectionsKt.take(missing, 3), ", ", "", "", -1, "...", null)), null);
        }
        // The .xcontent comes from the folder being replaced, so the newly installed slot keeps
        // it, and `verifyStagedFiles` allows it.
        ArrayList<InstallSlot> slots = selection.selectedSlots();
        for (InstallSlot selectedSlot : slots) {
            File slotDir = slotDirectory(selectedSlot);
            File xcontent = new File(slotDir, ".xcontent");
            if (xcontent.isFile()) {
                FilesKt.copyTo(xcontent, resolveOutputFile(staging, selectedSlot, ".xcontent"), true, 8192);
            }
        }
    }

    /**
     * Runs the whole install and reports the outcome as a value instead of throwing: `Failed` with
     * a kind and a rolled-back flag, `Cancelled`, or `Success`. Plan checks run before the lock is
     * taken. Everything after the lock runs inside a try whose finally releases it. The journal is
     * written only after staging is verified. Up to that point a failure needs nothing more than
     * discarding the work folder.
     */
    public final InstallResult install(ArchiveSource source,
                                      PatchPlan plan, InstallSelection selection,
                                      BackupAction backupAction,
                                      StartupTask cancel, ActionHandler action,
                                      String creator) {
        Regex requestedCreator = SAFE_NAME_PATTERN;
        // The selection is first narrowed to what the plan actually contains, so selecting a slot
        // the source lacks is not an error unless nothing remains.
        InstallSelection selection2 = selection.forPlan(plan);
        if (!selection2.any()) {
            return new Failed(FailureKind.NOTHING_SELECTED, "nothing selected is present in this source", true);
        }
        if (!gameRoot.isDirectory()) {
            return new Failed(FailureKind.NO_GAME_FOLDER,
                    HashStringUtils.concatStrings("no game folder at ", gameRoot.getPath()), true);
        }
        String reason = null;
        // Checks run in order. The first one that fails sets `reason` and leaves the block, so
        // only that one problem is reported.
        validation:
        {
            if (selection2.patch) {
                List<PlannedCpk> cpks = plan.cpks;
                if (cpks.isEmpty()) {
                    reason = "the plan has no CPKs to install";
                    break validation;
                }
                HashSet<String> cpkNames = new HashSet<>();
                for (PlannedCpk cpk : cpks) {
                    String name = cpk.innerName;
                    if (!PatchSupport.isSafeFileName(name) || !StringsKt.endsWith(name, ".cpk", true)) {
                        reason = "unsafe CPK name: ".concat(name);
                        break validation;
                    }
                    // CPK names must be unique without regard to case, because the staged files
                    // share one folder where "A.cpk" and "a.cpk" would collide.
                    if (!cpkNames.add(name.toLowerCase(Locale.US))) {
                        reason = "duplicate CPK name: ".concat(name);
                        break validation;
                    }
                    if (cpk.size <= 0L) {
                        reason = name.concat(" is empty");
                        break validation;
                    }
                }
                PlannedDpFileList dpFileList = plan.dpFileList;
                String dpName = dpFileList.innerName;
                if (!PatchSupport.isSafeFileName(dpName)) {
                    reason = "unsafe DpFileList name: ".concat(dpName);
                    break validation;
                }
                if (dpFileList.size <= 0L) {
                    reason = "the DpFileList is empty";
                    break validation;
                }
                HashSet<String> listed = new HashSet<>();
                ArrayList<DpFileListEntry> dpEntries = dpFileList.entries;
                for (DpFileListEntry entry : dpEntries) {
                    String fileName = entry.name;
                    if (!listed.add(fileName.toLowerCase(Locale.US))) {
                        reason = HashStringUtils.concat3("DpFileList lists ", fileName, " twice");
                        break validation;
                    }
                    // Each name listed in the DpFileList must equal, ignoring case, the inner name
                    // of a planned CPK.
                    boolean planned = false;
                    for (String cpkName : cpkNames) {
                        if (Intrinsics.areEqual(cpkName, fileName.toLowerCase(Locale.US))) {
                            planned = true;
                            break;
                        }
                    }
                    if (!planned) {
                        reason = HashStringUtils.concat3("DpFileList references ", fileName, ", which the plan lacks");
                        break validation;
                    }
                }
            }
            ArrayList<PlannedSave> saves = plan.saves;
            for (PlannedSave save : saves) {
                InstallSlot slot = SlotKindRegistry.kindOf(save.slot);
                if (selection2.includes(slot)) {
                    String routedTo = save.targetName;
                    // A save must be planned for the slot of its own kind, which is checked
                    // through the slot's display name.
                    if (!routedTo.equals(slot.displayName())) {
                        reason = save.slot + " is routed to " + routedTo + ", expected " + slot.displayName();
                        break validation;
                    }
                    if (save.dataBinSize <= 0L) {
                        reason = slot.displayName().concat(": data.bin is empty");
                        break validation;
                    }
                    if (!SHA256_PATTERN.matches(save.dataBinSha256)) {
                        reason = slot.displayName().concat(": the plan has no valid data.bin SHA-256");
                        break validation;
                    }
                    // A negative outer size marks an unknown container size. `planRequirements`
                    // and `requiredSpace` need it known.
                    if (save.outerSize < 0L) {
                        reason = slot.displayName().concat(": the CON size is unknown");
                        break validation;
                    }
                }
            }
            ArrayList<SlotSize> entries = buildEntries(plan, selection2);
            ArrayList<String> sourceNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));
            for (SlotSize entry : entries) {
                sourceNames.add(entry.label);
            }
            // Source paths must be distinct because `copyEntries` serves each one once.
            if (sourceNames.size() != CollectionsKt.distinct(sourceNames).size()) {
                reason = "the plan reuses one source entry for two targets";
            }
        }
        if (reason != null) {
            return new Failed(FailureKind.VERIFY, reason, true);
        }
        // The lock is taken only after the plan has been checked. The early returns above
        // therefore never hold it.
        if (!tryAcquireLock()) {
            return new Failed(FailureKind.BUSY, "another patch operation is running", true);
        }
        // The caller's creator string becomes the install id, and so the staging folder name, only
        // when it passes SAFE_NAME_PATTERN and is not made only of dots. Otherwise a random UUID
        // is used.
        String creator2 = (creator == null || !requestedCreator.matches(creator)
                || creator.replace(".", "").isEmpty()) ? null : creator;
        if (creator2 == null) {
            creator2 = UUID.randomUUID().toString();
        }
        String installId = creator2;
        File work = new File(stagingDir, installId);
        boolean committed = false;
        Journal journal = null;
        try {
            // An interrupted earlier transaction is settled before anything new is staged. If its
            // journal is still on disk afterwards, the install stops so that journal is kept.
            loadJournal();
            if (this.journalFile.isFile()) {
                return new Failed(FailureKind.IO, "a previous transaction could not be fully rolled back", true);
            }
            // With FREE_OLD, existing backups of the selected slots are deleted before copying
            // starts, and `planRequirements` counts their size as freed.
            if (backupAction == BackupAction.FREE_OLD) {
                ArrayList<InstallSlot> slots = selection2.selectedSlots();
                for (InstallSlot slot : slots) {
                    clearSlot(slot);
                }
            }
            action.dispatch(new InstallProgress(InstallPhase.PREPARING, 0, null, 0L, 0L, 28));
            // The space check runs after FREE_OLD has deleted old backups.
            InstallSpace space = planRequirements(plan, selection2, backupAction);
            if (space.availableBytes < space.requiredBytes) {
                return new Failed(FailureKind.LOW_SPACE,
                        "need " + space.requiredBytes + " bytes at " + this.gameRoot.getPath()
                                + "; " + space.availableBytes + " are free", true);
            }
            // The work folder is named by the install id, so a reused id reuses the same folder.
            if (!work.mkdirs() && !work.isDirectory()) {
                throw new IllegalStateException("cannot create staging at " + work.getPath());
            }
            long total = requiredSpace(plan, selection2, space);
            ProgressTracker tracker = new ProgressTracker(total, action, cancel);
            copyEntries(source, plan, selection2, work, tracker, cancel);
            if ((Boolean) cancel.invoke()) {
                throw new CancelledException();
            }
            tracker.setProgress(InstallPhase.VERIFYING, 90, "Verifying staged files");
            // The whole staging is verified again from disk before anything is journaled.
            verifyStagedFiles(work, plan, selection2);
            if ((Boolean) cancel.invoke()) {
                throw new CancelledException();
            }
            Function2 listener = this.progressListener;
            if (listener != null) {
                listener.invoke(Step.STAGED, null);
            }
            journal = buildJournal(selection2, backupAction, work, installId);
            // From this write on, a failure must go through `rollBack`, because the journal
            // records which folders may have moved.
            journal.write(this.journalFile);
            if (listener != null) {
                listener.invoke(Step.JOURNAL_READY, null);
            }
            tracker.setProgress(InstallPhase.SWAPPING, 95, "Moving the patch into place");
            swapIntoPlace(journal, backupAction);
            // Writing COMMITTED is the point of no return. After it, `loadJournal` keeps the
            // install, and the catch blocks below no longer roll back.
            journal.phase = JournalPhase.COMMITTED;
            journal.write(this.journalFile);
            committed = true;
            if (listener != null) {
                listener.invoke(Step.COMMITTED, null);
            }
            tracker.setProgress(InstallPhase.CLEANING, 100, "Finishing");
            // The steps after commit are best effort. A failure to record status or to clean up
            // does not turn a committed install into a failure.
            try {
                PatchSupport.updatePatchState(this.gameRoot, buildStatusProperties(plan, selection2), SetsKt.emptySet());
            } catch (Throwable unused) {
            }
            try {
                discardStaging(work);
            } catch (Throwable unused2) {
            }
            try {
                this.journalFile.delete();
            } catch (Throwable unused3) {
            }
            // Cleared so that nothing later treats this journal as unfinished.
            journal = null;
            return new Success(selection2.selectedSlots(), space.stagingBytes, backupAction);
        } catch (CancelledException unused4) {
            // Without a journal nothing has been swapped yet, so the cancel counts as fully rolled
            // back. Staging is discarded only once rollback has succeeded, so a failed rollback
            // keeps the folders the journal still points to.
            boolean rolledBack = journal == null || rollBack(journal);
            if (rolledBack) {
                discardStaging(work);
            }
            return new Cancelled(rolledBack);
        } catch (Throwable e) {
            // Verification and container-format errors are reported as VERIFY. Everything else is
            // reported as IO.
            FailureKind kind = (e instanceof RecoveryException || (e instanceof StfsException)) ? FailureKind.VERIFY : FailureKind.IO;
            // After commit there is nothing to undo, so the result is reported as rolled back and
            // staging is left for the next `loadJournal` to clear.
            boolean rolledBack = journal != null && !committed ? rollBack(journal) : true;
            if (!committed && rolledBack) {
                discardStaging(work);
            }
            String message = e.getMessage();
            if (message == null) {
                message = e.toString();
            }
            return new Failed(kind, message, rolledBack);
        } finally {
            releaseLock();
        }
    }

    /**
     * Stages one planned entry from the source. A source entry backed by a real file, as in a
     * folder source, is opened in place. Otherwise the entry is streamed into staging/spool.con,
     * which is hashed while being written, opened from there and deleted afterwards. For saves,
     * the container's SHA-256 must equal the digest recorded at scan time in both paths. The
     * opened package is then handed to a `PackageVisitor` for this target.
     */
    public final void copyEntry(SlotSize target, PatchSourceEntry entry, ArchiveEntryReader reader, File staging,
                                ProgressTracker tracker, StartupTask cancel) throws RecoveryException, IOException,
            NoSuchAlgorithmException {
        String innerName = entry.path;
        File file = entry.file;
        if (file != null && file.isFile()) {
            // The size is compared only when both sides are known. For example, a planned 4,096
            // against a reported 4,000 throws, while an unknown size of -1 skips the check.
            if (target.size() > 0 && entry.size >= 0 && entry.size != target.size()) {
                throw new RecoveryException(innerName + ": " + entry.size + " bytes, expected " + target.size(), null);
            }
            if ((target instanceof OffsetSlotSize) && !computeSha256(file, tracker, cancel).equalsIgnoreCase(((OffsetSlotSize) target).source.outerSha256)) {
                throw new RecoveryException(innerName.concat(": SHA-256 does not match the scanned save"), null);
            }
            withArchive(file, new PackageVisitor(this, target, staging, tracker, cancel, 0));
            return;
        }
        // A single spool file name serves every streamed entry. It is deleted after each use, so
        // at most one exists at a time.
        File spool = new File(staging, "spool.con");
        InputStream input;
        try {
            input = reader.openStream();
        } catch (Throwable e) {
            throw new RecoveryException("cannot read " + innerName + ": " + e.getMessage(), null);
        }
        try {
            // The target's planned size is passed as the expected count, so a stream that ends
            // early fails before the package is opened.
            String sha = copyStreamAndHash(input, spool, target.size(), tracker, innerName, cancel);
            if ((target instanceof OffsetSlotSize) && !sha.equalsIgnoreCase(((OffsetSlotSize) target).source.outerSha256)) {
                throw new RecoveryException(innerName.concat(": SHA-256 does not match the scanned save"), null);
            }
            withArchive(spool, new PackageVisitor(this, target, staging, tracker, cancel, 1));
        } finally {
            try {
                input.close();
            } catch (Throwable unused) {
            }
            try {
                spool.delete();
            } catch (Throwable unused2) {
            }
        }
    }

    /**
     * Startup entry point. Under the lock, it settles any unfinished journal, clears stale staging
     * and restores parked slot folders. If the lock is held elsewhere or the root is missing, it
     * returns a report without touching anything.
     */
    public final RecoveryReport recover() throws IOException {
        if (!this.gameRoot.isDirectory()) {
            return new RecoveryReport(false, null, false, false, null, 31);
        }
        if (!tryAcquireLock()) {
            return new RecoveryReport(true, null, false, false, null, 30);
        }
        try {
            RecoveryOutcome result = loadJournal();
            RecoveryReport report = result.report;
            // The recovery file is written only when something needs attention, a problem was
            // found, or a journal with an install id was read.
            if (report.needsAttention() || !report.problems.isEmpty() || result.installId != null) {
                writeRecoveryFile(result);
            }
            return report;
        } finally {
            releaseLock();
        }
    }

    /**
     * Brings the game folder back to a consistent state in three steps. First the journal is
     * settled: a committed one is kept (for a restore, after re-applying backup status keys), and
     * any other is rolled back. Then stale staging is deleted, unless rollback failed. Finally,
     * any slot whose live folder is missing and that has a parked "<folder>.bak" sibling gets it
     * renamed back. Problems are collected into the report instead of thrown.
     */
    public final RecoveryOutcome loadJournal() throws IOException {
        File root = this.gameRoot;
        if (!root.isDirectory()) {
            RecoveryReport report = new RecoveryReport(false, null, false, false, null, 31);
            return new RecoveryOutcome(report, null, 0L);
        }
        ArrayList<String> problems = new ArrayList<>();
        File journalFile = this.journalFile;
        boolean rollbackFailed = false;
        boolean committedInstall = false;
        String installId = null;
        if (journalFile.isFile()) {
            Journal journal;
            try {
                journal = PatchSupport.readJournal(journalFile);
            } catch (Throwable th) {
                // An unreadable journal is renamed aside with a timestamp. That way it no longer
                // blocks `install`, which refuses while a journal file exists, yet it stays
                // available for inspection.
                problems.add("unreadable journal: " + th.getMessage());
                try {
                    String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                    journalFile.renameTo(new File(root, "patch-journal.bad-" + stamp + ".properties"));
                } catch (Throwable th2) {
                }
                journal = null;
            }
            if (journal != null) {
                installId = journal.installId;
                if (journal.phase == JournalPhase.COMMITTED) {
                    // For a committed restore, each slot's backup sidecar carries the status keys
                    // saved with that backup. They are re-applied, then the sidecars in that
                    // backup's folder are deleted, and the folder itself is removed if that
                    // emptied it.
                    if (journal.op == Operation.RESTORE) {
                        ArrayList<JournalSlot> slots = journal.slots;
                        for (JournalSlot s : slots) {
                            String backupPath = s.backup;
                            if (backupPath == null) {
                                continue;
                            }
                            File file;
                            try {
                                file = resolveGamePath(backupPath + ".properties");
                            } catch (Throwable th3) {
                                continue;
                            }
                            if (!file.isFile()) {
                                continue;
                            }
                            Properties legacyProperties = new Properties();
                            try {
                                FileInputStream inputStream = new FileInputStream(file);
                                try {
                                    legacyProperties.load(inputStream);
                                } catch (Throwable th5) {
                                    CloseableKt.closeFinally(inputStream, th5);
                                    throw th5;
                                }
                                CloseableKt.closeFinally(inputStream, null);
                            } catch (Throwable th4) {
                            }
                            try {
                                restoreSlotProperties(s.slot, legacyProperties);
                            } catch (Throwable th8) {
                            }
                            try {
                                file.delete();
                            } catch (Throwable th9) {
                            }
                            try {
                                File parentDir = file.getParentFile();
                                if (parentDir != null) {
                                    File[] children = parentDir.listFiles();
                                    if (children != null) {
                                        List<File> matches = new ArrayList<>();
                                        for (File child : children) {
                                            if (child.isFile() && StringsKt.endsWith(child.getName(), ".properties", false)) {
                                                matches.add(child);
                                            }
                                        }
                                        for (File match : matches) {
                                            match.delete();
                                        }
                                    }
                                }
                            } catch (Throwable th10) {
                            }
                            try {
                                File directory = file.getParentFile();
                                File[] remaining;
                                if (directory != null && ((remaining = directory.listFiles()) == null || remaining.length == 0)) {
                                    directory.delete();
                                }
                            } catch (Throwable th11) {
                            }
                        }
                    }
                    try {
                        journalFile.delete();
                    } catch (Throwable th13) {
                    }
                    // A committed journal is reported as a kept install whatever its operation.
                    committedInstall = true;
                } else if (!rollBack(journal)) {
                    problems.add("a previous transaction could not be fully rolled back");
                    rollbackFailed = true;
                }
            }
        }
        boolean discardedStaging = false;
        long discardedBytes = 0L;
        File stagingDir = this.stagingDir;
        // Staging is kept after a failed rollback, because the journal that remains still points
        // into it.
        if (!rollbackFailed && stagingDir.exists()) {
            File[] stale = stagingDir.listFiles();
            if (stale != null) {
                for (File candidate : stale) {
                    // The size is measured before deletion and counted only if the deletion
                    // succeeds. The sum saturates instead of overflowing.
                    long size = sizeOfTree(candidate);
                    if (FilesKt.deleteRecursively(candidate)) {
                        try {
                            discardedBytes = Math.addExact(discardedBytes, size);
                        } catch (ArithmeticException e) {
                            discardedBytes = Long.MAX_VALUE;
                        }
                        discardedStaging = true;
                    }
                }
            }
            File[] remaining = stagingDir.listFiles();
            if (remaining != null && remaining.length == 0) {
                stagingDir.delete();
            }
        }
        ArrayList<InstallSlot> restored = new ArrayList<>();
        // A slot folder parked as "<name>.bak" beside a missing live folder is moved back, and
        // that slot's status keys are cleared because they no longer describe its contents.
        for (InstallSlot slot : InstallSlot.values()) {
            File live = slotDirectory(slot);
            if (!live.exists()) {
                File parked = new File(live.getParentFile(), HashStringUtils.concat(live.getName(), ".bak"));
                if (parked.isDirectory()) {
                    File parent = live.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    if (parked.renameTo(live)) {
                        restored.add(slot);
                        PatchSupport.clearSlotProperties(root, slot);
                    } else {
                        problems.add("could not restore " + parked.getPath());
                    }
                }
            }
        }
        RecoveryReport report = new RecoveryReport(false, restored, discardedStaging, committedInstall, problems, 1);
        return new RecoveryOutcome(report, installId, discardedBytes);
    }

    /**
     * Turns a journal path into a file that is guaranteed to lie inside the canonical game root.
     * Absolute paths are rejected outright. The result must be the root itself or start with the
     * root path plus a separator, so for a root ending in "game" a sibling ending in "game2" does
     * not match.
     */
    public final File resolveGamePath(String relativePath) throws RecoveryException, IOException {
        if (new File(relativePath).isAbsolute()) {
            throw new RecoveryException(HashStringUtils.concatStrings("absolute path in journal: ", relativePath), null);
        }
        File root = this.gameRoot.getCanonicalFile();
        File result = new File(root, relativePath).getCanonicalFile();
        if (!Intrinsics.areEqual(result, root) && !StringsKt.startsWith(result.getPath(), root.getPath() + File.separator, false)) {
            throw new RecoveryException(HashStringUtils.concatStrings("path escapes the game root: ", relativePath), null);
        }
        return result;
    }

    /**
     * Undoes a journal slot by slot, in reverse order of the swap. Each slot's action depends on
     * the operation and on how far that slot got. An error in one slot marks the result false but
     * does not stop the others. The work folder named in the journal is always deleted, and the
     * journal file only when every slot succeeded.
     */
    public final boolean rollBack(Journal journal) {
        ArrayList<JournalSlot> slots = journal.slots;
        Operation op = journal.op;
        // Walking in reverse undoes the most recently swapped slot first.
        Iterator reversed = CollectionsKt.asReversed(slots).iterator();
        boolean ok = true;
        while (reversed.hasNext()) {
            JournalSlot s = (JournalSlot) reversed.next();
            File backup;
            try {
                File current = resolveGamePath(s.target);
                String stagedPath = s.staged;
                File staging = stagedPath != null ? resolveGamePath(stagedPath) : null;
                String backupPath = s.backup;
                backup = backupPath != null ? resolveGamePath(backupPath) : null;
                // Operation and slot state are matched by their ordinals.
                int opOrdinal = op.ordinal();
                int state = s.state.ordinal();
                // Operation ordinal 0: in states 1 and 2, the backup is moved back only if the
                // live folder is gone. In states 3 and 4, the new live folder is deleted and the
                // backup renamed back. State 0 needs nothing.
                if (opOrdinal == 0) {
                    if (state == 1 || state == 2) {
                        if (!current.exists() && backup != null && backup.exists()) {
                            File parent = current.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            if (!backup.renameTo(current)) {
                                ok = false;
                            }
                        }
                    } else if (state == 3 || state == 4) {
                        if (current.exists() && !FilesKt.deleteRecursively(current)) {
                            ok = false;
                        }
                        if (backup != null && backup.exists()) {
                            File parent = current.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            if (!backup.renameTo(current)) {
                                ok = false;
                            }
                        }
                    } else if (state != 0) {
                        throw new NoWhenBranchMatchedException();
                    }
                } else if (opOrdinal == 1) {
                    if (state == 1 || state == 2) {
                        if (!current.exists() && staging != null && staging.exists()) {
                            File parent = current.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            if (!staging.renameTo(current)) {
                                ok = false;
                            }
                        }
                    } else if (state == 3 || state == 4) {
                        if (current.exists()) {
                            if (backup != null) {
                                File backupParent = backup.getParentFile();
                                if (backupParent != null) {
                                    backupParent.mkdirs();
                                }
                                if (backup.exists()) {
                                    FilesKt.deleteRecursively(backup);
                                }
                                if (!current.renameTo(backup)) {
                                    ok = false;
                                }
                            } else if (!FilesKt.deleteRecursively(current)) {
                                ok = false;
                            }
                        }
                        if (staging != null && staging.exists()) {
                            File parent = current.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            if (!staging.renameTo(current)) {
                                ok = false;
                            }
                        }
                    } else if (state != 0) {
                        throw new NoWhenBranchMatchedException();
                    }
                } else if (opOrdinal == 2) {
                    if (state == 1 || state == 2 || state == 3 || state == 4) {
                        if (!current.exists() && backup != null && backup.exists()) {
                            File parent = current.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            if (!backup.renameTo(current)) {
                                ok = false;
                            }
                        }
                    } else if (state != 0) {
                        throw new NoWhenBranchMatchedException();
                    }
                } else {
                    throw new NoWhenBranchMatchedException();
                }
                // For installs, a previous backup generation that `swapIntoPlace` set aside in
                // staging is returned to its own place, replacing anything there, and its sidecar
                // goes with it.
                if (op == Operation.INSTALL) {
                    String previousPath = s.previousBackup;
                    if (previousPath != null) {
                        File previousBackup = resolveGamePath(previousPath);
                        String previousTempPath = s.previousBackupTemp;
                        if (previousTempPath != null) {
                            File previousBackupTemp = resolveGamePath(previousTempPath);
                            if (previousBackupTemp.exists()) {
                                File parent = previousBackup.getParentFile();
                                if (parent != null) {
                                    parent.mkdirs();
                                }
                                if (previousBackup.exists() && !FilesKt.deleteRecursively(previousBackup) || !previousBackupTemp.renameTo(previousBackup)) {
                                    ok = false;
                                } else {
                                    moveSidecarProperties(previousBackupTemp, previousBackup);
                                }
                            }
                        }
                    }
                }
                // If the backup folder still exists, or there was none, its sidecar stays. If the
                // backup was renamed back into the live place, its now-orphaned sidecar is
                // deleted.
                if (backup == null || backup.exists()) {
                    continue;
                }
            } catch (Throwable th) {
                ok = false;
                continue;
            }
            try {
                new File(backup.getParentFile(), backup.getName() + ".properties").delete();
            } catch (Throwable th) {
            }
        }
        // The work folder is deleted whether or not the slots were restored.
        String work = journal.work;
        if (work != null) {
            try {
                FilesKt.deleteRecursively(resolveGamePath(work));
            } catch (Throwable th) {
            }
        }
        if (ok) {
            try {
                this.journalFile.delete();
            } catch (Throwable th) {
            }
        }
        return ok;
    }

    // Bytes the install needs on disk, with saturating sums.
    public final InstallSpace planRequirements(PatchPlan plan, InstallSelection selection, BackupAction keep) {
        // Staging bytes are the CPK total plus the DpFileList, plus each selected save's data.bin
        // with 4,096 bytes of slack and its png. For example, 1,000,000 CPK bytes, a 2,000-byte
        // list and one save of 10,000 bytes with a 500-byte png give 1,016,596. The sizes of the
        // live slot folders count as old bytes when a backup is made. Backups deleted by FREE_OLD
        // count as freed.
        InstallSelection selection2 = selection.forPlan(plan);
        boolean patch = selection2.patch;
        long staging;
        if (patch) {
            long cpkBytes = plan.cpkBytes;
            // Starting at `Long.MAX_VALUE` means that an overflowing `addExact` leaves the
            // saturated value in place.
            long sum = Long.MAX_VALUE;
            try {
                sum = Math.addExact(0L, cpkBytes);
            } catch (ArithmeticException e) {
            }
            long dpBytes = plan.dpFileList.size;
            staging = Long.MAX_VALUE;
            try {
                staging = Math.addExact(sum, dpBytes);
            } catch (ArithmeticException e) {
            }
        } else {
            staging = 0L;
        }
        ArrayList<PlannedSave> saves = plan.saves;
        for (PlannedSave save : saves) {
            if (selection2.includes(SlotKindRegistry.kindOf(save.slot))) {
                long withSlack = Long.MAX_VALUE;
                try {
                    withSlack = Math.addExact(save.dataBinSize, 4096L);
                } catch (ArithmeticException e) {
                }
                Long png = save.dataPngSize;
                long pngBytes = png != null ? png.longValue() : 0L;
                long entry = Long.MAX_VALUE;
                try {
                    entry = Math.addExact(withSlack, pngBytes);
                } catch (ArithmeticException e) {
                }
                try {
                    staging = Math.addExact(staging, entry);
                } catch (ArithmeticException e) {
                    staging = Long.MAX_VALUE;
                }
            }
        }
        long old = 0L;
        long freedByClean = 0L;
        ArrayList<InstallSlot> slots = selection2.selectedSlots();
        for (InstallSlot slot : slots) {
            long treeSize = sizeOfTree(slotDirectory(slot));
            // Live slot folders are counted only when they will be kept as backups. With NONE they
            // are discarded.
            if (keep != BackupAction.NONE) {
                try {
                    old = Math.addExact(old, treeSize);
                } catch (ArithmeticException e) {
                    old = Long.MAX_VALUE;
                }
            }
            if (keep == BackupAction.FREE_OLD) {
                long backupSize = sizeOfTree(new File(this.backupDir, slot.label));
                try {
                    freedByClean = Math.addExact(freedByClean, backupSize);
                } catch (ArithmeticException e) {
                    freedByClean = Long.MAX_VALUE;
                }
            }
        }
        long largestCon;
        // For CON sources, the largest single container is recorded, because `copyEntry` spools
        // one container at a time. Folder sources are read in place and need no spool.
        if (plan.sourceKind != ArchiveFormat.FOLDER) {
            largestCon = 0L;
            if (patch) {
                List<PlannedCpk> cpks = plan.cpks;
                for (PlannedCpk cpk : cpks) {
                    largestCon = Math.max(largestCon, cpk.outerSize);
                }
            }
            for (PlannedSave save : saves) {
                if (selection2.includes(SlotKindRegistry.kindOf(save.slot))) {
                    largestCon = Math.max(largestCon, save.outerSize);
                }
            }
        } else {
            largestCon = 0L;
        }
        return new InstallSpace(staging, old, largestCon, TRANSACTION_RESERVE,
                RangesKt.coerceAtLeast(((Number) this.bufferPool.invoke(this.gameRoot)).longValue(), 0L), freedByClean);
    }

    /**
     * Moves each staged slot into its live place. The phase is written as SWAPPING first. Every
     * slot state change is written to the journal before the next folder move, so `rollBack` can
     * tell how far each slot got. A failure throws, leaving the journal at the last recorded state
     * for the caller's rollback.
     */
    public final void swapIntoPlace(Journal journal, BackupAction backupAction) throws RecoveryException, IOException {
        journal.phase = JournalPhase.SWAPPING;
        journal.write(this.journalFile);
        ArrayList<JournalSlot> slots = journal.slots;
        for (JournalSlot entry : slots) {
            File live = resolveGamePath(entry.target);
            InstallSlot slot = entry.slot;
            String string = slot.label;
            String stagedPath = entry.staged;
            if (stagedPath == null) {
                throw new RecoveryException(HashStringUtils.concat3("journal slot ", string, " has no staging"), null);
            }
            File stagingDir = resolveGamePath(stagedPath);
            boolean hadActive = entry.hadActive;
            // With KEEP and a live slot, the newest earlier backup is set aside in staging with
            // its sidecar, then the slot's backup folder is emptied. With any other action, the
            // slot's backups are emptied in every case.
            if (backupAction == BackupAction.KEEP) {
                if (hadActive) {
                    File old = entry.previousBackup != null ? resolveGamePath(entry.previousBackup) : null;
                    File oldTemp = entry.previousBackupTemp != null ? resolveGamePath(entry.previousBackupTemp) : null;
                    if (old != null && old.exists()) {
                        if (oldTemp == null) {
                            throw new RecoveryException("no place to keep the old backup", null);
                        }
                        File parent = oldTemp.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        if (!old.renameTo(oldTemp)) {
                            throw new IllegalStateException(HashStringUtils.concat3("cannot set ", old.getPath(), " aside"));
                        }
                        moveSidecarProperties(old, oldTemp);
                    }
                    clearSlot(slot);
                }
            } else {
                clearSlot(slot);
            }
            Function2 captureCallback = this.progressListener;
            if (hadActive) {
                // OLD_MOVING is recorded before the live folder moves, so a crash mid-rename is
                // still covered by rollback.
                entry.state = SlotState.OLD_MOVING;
                journal.write(this.journalFile);
                String backupPath = entry.backup;
                if (backupPath == null) {
                    throw new RecoveryException(HashStringUtils.concat3("journal slot ", string, " has no backup"), null);
                }
                File backup2 = resolveGamePath(backupPath);
                File parent2 = backup2.getParentFile();
                if (parent2 != null) {
                    parent2.mkdirs();
                }
                // Backup metadata is written only for real backups. With NONE, the old folder goes
                // into staging to be discarded. Writing it is best effort and never blocks the
                // swap.
                if (backupAction != BackupAction.NONE) {
                    String installId = journal.installId;
                    try {
                        Properties properties = new Properties();
                        Properties patch = PatchSupport.readPatchState(this.gameRoot);
                        // The slot's current status keys are copied into the backup sidecar, which
                        // lets a later restore re-apply them through `restoreSlotProperties`.
                        String prefix = PatchSupport.prefixForKind(slot);
                        Set<String> names = patch.stringPropertyNames();
                        ArrayList<String> toCopy = new ArrayList<>();
                        for (String name : names) {
                            if (StringsKt.startsWith(name, prefix, false)) {
                                toCopy.add(name);
                            }
                        }
                        for (String name2 : toCopy) {
                            properties.put(name2, patch.getProperty(name2));
                        }
                        File slotDir = slotDirectory(slot);
                        File[] fs = slotDir.listFiles();
                        List<File> files;
                        if (fs != null) {
                            files = new ArrayList<>();
                            for (File candidate : fs) {
                                if (candidate.isFile()) {
                                    files.add(candidate);
                                }
                            }
                        } else {
                            files = (List<File>) (List<?>) CollectionsKt.emptyList();
                        }
                        properties.put("backup.slot", string);
                        properties.put("backup.installId", installId);
                        properties.put("backup.createdAt", String.valueOf(System.currentTimeMillis()));
                        long sum = 0L;
                        for (File file : files) {
                            sum += file.length();
                        }
                        properties.put("backup.bytes", String.valueOf(sum));
                        properties.put("backup.files", String.valueOf(files.size()));
                        if (slot == InstallSlot.PATCH) {
                            File dpFile = null;
                            for (File file : files) {
                                if (StringsKt.equals(file.getName(), "DpFileList.bin", true)) {
                                    dpFile = file;
                                    break;
                                }
                            }
                            if (dpFile != null) {
                                properties.put("backup.dpBytes", String.valueOf(dpFile.length()));
                                // Only a DpFileList at or under 64 MiB is hashed. A larger one is
                                // recorded by size alone.
                                if (dpFile.length() <= MAX_DP_FILE_LIST_SIZE) {
                                    properties.put("backup.dpSha256", computeSha256(dpFile, null, new ProcessNameProvider(6)));
                                }
                            }
                        } else {
                            File data = new File(slotDir, "data.bin");
                            if (data.isFile()) {
                                properties.put("backup.dataBytes", String.valueOf(data.length()));
                                if (data.length() <= MAX_DP_FILE_LIST_SIZE) {
                                    properties.put("backup.dataSha256", computeSha256(data, null, new ProcessNameProvider(6)));
                                }
                            }
                        }
                        PatchSupport.writePropertiesFileAlt(PatchSupport.propertiesFileFor(backup2), properties, "PES 2018 patch backup");
                    } catch (Throwable unused) {
                    }
                }
                // The live folder becomes the backup by rename. The sidecar was written
                // beforehand, next to where the backup lands.
                if (!live.renameTo(backup2)) {
                    throw new IllegalStateException("cannot move " + live.getPath() + " to " + backup2.getPath());
                }
                entry.state = SlotState.OLD_MOVED;
                journal.write(this.journalFile);
                if (captureCallback != null) {
                    captureCallback.invoke(Step.OLD_MOVED, slot);
                }
            }
            // NEW_MOVING is recorded before the staged folder moves, so rollback knows that a new
            // live folder may already exist.
            entry.state = SlotState.NEW_MOVING;
            journal.write(this.journalFile);
            File parent3 = live.getParentFile();
            if (parent3 != null) {
                parent3.mkdirs();
            }
            if (!stagingDir.renameTo(live)) {
                throw new IllegalStateException("cannot move " + stagingDir.getPath() + " to " + live.getPath());
            }
            entry.state = SlotState.SWAPPED;
            journal.write(this.journalFile);
            if (captureCallback != null) {
                captureCallback.invoke(Step.NEW_MOVED, slot);
            }
        }
    }

    /**
     * A slot's live folder under the game root, built from the slot's path.
     */
    public final File slotDirectory(InstallSlot slot) {
        return new File(this.gameRoot, slot.path);
    }

    // The names GameSupport's remove, restore and delete-backup operations call.
    public final boolean tryLock() { return tryAcquireLock(); }

    /**
     * Releases the lock taken through `tryLock`.
     */
    public final void unlock() { releaseLock(); }

    /**
     * Same as `slotDirectory`.
     */
    public final File slotTarget(InstallSlot slot) { return slotDirectory(slot); }

    /**
     * Same as `sizeOfTree`.
     */
    public static long sizeOf(File file) { return sizeOfTree(file); }

    /**
     * Same as `removeEmptyStagingDir`.
     */
    public final void cleanStaging() { removeEmptyStagingDir(); }

    /**
     * Same as `discardStaging`.
     */
    public final void deleteStaging(File work) { discardStaging(work); }

    /**
     * Same as `planRequirements`.
     */
    public final InstallSpace estimateSpace(PatchPlan plan, InstallSelection selection, BackupAction action) {
        return planRequirements(plan, selection, action);
    }

    /** Creates the staging and backup roots when they are missing. */
    public final void ensureDirectories() {
        this.stagingDir.mkdirs();
        this.backupDir.mkdirs();
    }

    /**
     * Deletes the lock file first and clears the flag last, ignoring delete errors. It runs from
     * `finally` blocks, so it must not throw.
     */
    public final void releaseLock() {
        try {
            this.lockFile.delete();
        } catch (Throwable th) {
        }
        RUNNING.set(false);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast makes the compiler treat the throw as unchecked. Callers write "throw
        // sneakyThrow(...)", so the branch visibly ends, while the original throwable leaves
        // unchanged.
        throw (T) thrown;
    }
}
