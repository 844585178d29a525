/*
 * Provides static helpers for a patch importer. They validate STFS packages and the file list
 * found inside them, gather the parts of a selected archive into one open request, and read and
 * write the Properties files that record install journals, results, live progress and installed
 * state. Results and heartbeats are written through a synced temporary file that is then moved
 * over the target. writeInProgressResult and writeInstallResult write the same result file, and
 * readInstallResult reads it back leniently. openPackage runs parseStfsHeader, which locates every
 * block through blockOffset, and openArchive resolves sibling volumes before handing them to
 * openArchiveParts. Platform-version shims for text views, edge effects, tracing and editor info
 * share a static reflection cache, and the class ends with abstract view callbacks for subclasses.
 */
package app.format;

import app.archive.ArchiveErrorCode;
import app.archive.ArchiveException;
import app.archive.ArchiveFiles;
import app.archive.ArchiveFormat;
import app.archive.ArchiveRequest;
import app.archive.ByteUtils;
import app.archive.DataSource;
import app.archive.DpFileListEntry;
import app.archive.ErrorKind;
import app.archive.FileDataSource;
import app.archive.HashLayout;
import app.archive.NameListSource;
import app.archive.SlotSize;
import app.archive.StfsEntry;
import app.archive.StfsException;
import app.archive.StfsHeader;
import app.archive.StfsPackage;
import app.archive.StorageFacts;

import kotlin.text.Regex;
import app.util.Checks;

import app.install.InstallPhase;
import app.install.InstallSlot;
import app.install.Journal;
import app.install.JournalPhase;
import app.install.JournalRecord;
import app.install.JournalSlot;
import app.install.LiveStatus;
import app.install.Operation;
import app.install.Outcome;
import app.install.RunningRecord;
import app.install.SlotState;
import app.install.ValueMapper;

import files.FileIO;
import kotlin.io.FileTreeWalk;

import app.loader.NoBranchException;

import app.prefs.HashStringUtils;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import app.slots.SlotKindRegistry;

import java.nio.charset.StandardCharsets;
import kotlin.text.MatchResult;
import text.NumberParsing;
import kotlin.collections.ArraysKt;
import text.StringChecks;
import text.StringUtils;

import app.ui2.GameSettings;
import app.ui2.GameSupport;
import app.ui2.SaveBackups;
import app.ui2.SortComparator;
import app.ui2.Transform;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.collections.MapsKt;
import util.MathUtil;

import kotlin.sequences.SequencesKt;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EdgeEffect;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static helpers for the patch state files, STFS packages and archive parts, plus view and key
 * dispatch helpers, and the abstract view callbacks.
 */
@SuppressWarnings({"ConstantConditions", "UnusedParameters", "unchecked", "rawtypes", "UnusedVariable"})
public abstract class PatchSupport {
    // Filled on the first isTraceEnabled call below API 29 and reused afterwards. It stays null
    // while the reflective lookup fails, so every later call retries the lookup.
    public static java.lang.reflect.Method isTagEnabledMethod;
    // Read together with isTagEnabledMethod and passed to it on each call. It only means something
    // once that method has been resolved.
    public static long traceTagApp;

    public static boolean menuKeyMethodResolved;

    public static java.lang.reflect.Method onMenuKeyEventMethod;
    public static boolean onKeyListenerResolved;

    public static java.lang.reflect.Field onKeyListenerField;

    /** A slash-normalised entry path with any traversal rejected. */
    public static final String normalizePath(String raw) throws ArchiveException {
        Checks.checkParameter(raw, "raw");
        // Backslashes become slashes before splitting, so both separators are handled alike. For
        // example "a\..\b" becomes "a/../b" and is then rejected for its ".." part.
        String slashed = StringChecks.replace(raw, '\\', '/');
        List<String> kept = new ArrayList<>();
        for (String part : (List<String>) StringUtils.split(slashed, new char[]{'/'}, 0, 6)) {
            // Empty parts (from leading, doubled or trailing slashes) and "." parts are dropped,
            // so "/x//./y/" yields "x/y". A ".." anywhere throws instead of resolving upward, even
            // inside "a/b/../c".
            switch (part) {
                case "":
                case ".":
                    break;
                case "..":
                    throw new ArchiveException(
                            "unsafe path in source: ".concat(raw),
                            ArchiveErrorCode.UNSUPPORTED_ARCHIVE, null);
                default:
                    kept.add(part);
                    break;
            }
        }
        // Kept parts are joined with single slashes. An input made only of slashes and single dots
        // returns an empty string rather than failing.
        return CollectionsKt.joinToString(kept, "/", "", "", -1, "...", null);
    }

    public static float onPullDistance(EdgeEffect effect, float deltaDistance, float displacement) {
        // From API 31 the platform returns how much of the pull it absorbed.
        if (Build.VERSION.SDK_INT >= 31) {
            return effect.onPullDistance(deltaDistance, displacement);
        }
        // Older versions only offer onPull, so the whole delta is reported back as consumed.
        effect.onPull(deltaDistance, displacement);
        return deltaDistance;
    }

    /** Puts a message on one line, trims it and keeps at most {@code maxLength} characters. */
    public static String sanitizeAndTruncate(int maxLength, String raw) {
        // Newlines and carriage returns become spaces before trimming, so "a\r\nb " becomes "a  b"
        // with two spaces. The result is then cut to maxLength characters. The writers below use
        // this so a message or file name stays on one line of a properties file.
        String singleLine = StringChecks.replace(StringChecks.replace(raw, '\n', ' '), '\r', ' ');
        return StringUtils.take(maxLength, StringUtils.trim(singleLine).toString());
    }

    public static StfsPackage openPackage(File file) throws IOException, NoSuchAlgorithmException {
        Checks.checkParameter(file, "file");
        // A missing path or a directory is reported as a TRUNCATED package before any file handle
        // is opened.
        if (!file.isFile()) {
            throw new StfsException(HashStringUtils.concatStrings("no such package: ", file.getPath()),
                    ErrorKind.TRUNCATED, null);
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        // On success the RandomAccessFile goes to the returned StfsPackage, which then holds it.
        // If header parsing fails, the handle is closed here and the original error is rethrown,
        // so a rejected package leaves no open file.
        try {
            FileDataSource source = new FileDataSource(raf);
            StfsHeader header = parseStfsHeader(source);
            return new StfsPackage(raf, source, header);
        } catch (Throwable error) {
            try {
                raf.close();
            } catch (Throwable ignored) {
                // the failure in hand is the report
            }
            throw error;
        }
    }

    // The checks run in a fixed order: magic, layout, header span, descriptor size, table counts,
    // header SHA-1, table bounds, each entry, and finally the hash of data block 0. The first
    // failure throws StfsException with a kind such as MALFORMED, UNKNOWN_LAYOUT,
    // UNSUPPORTED_LIMIT or HASH_MISMATCH, and no partial header is returned.
    public static StfsHeader parseStfsHeader(DataSource source) throws IOException, NoSuchAlgorithmException {
        // everything in the header is checked against itself before anything is trusted
        byte[] first = source.readAt(0L, 4096);
        // ISO-8859-1 maps each byte to exactly one char, so the four bytes compare exactly against
        // the three accepted tags.
        String magic = new String(first, 0, 4, StandardCharsets.ISO_8859_1);
        if (!magic.equals("CON ") && !magic.equals("LIVE") && !magic.equals("PIRS")) {
            throw new StfsException("not an STFS package (magic " + magic + ")",
                    ErrorKind.MALFORMED, null);
        }
        // The 32-bit big-endian value at 0x340 chooses the hash layout. It must equal the
        // headerOffset of a registry entry exactly, and the search stops at the first match.
        int layoutHeaderOffset = (int) ByteUtils.readUint32BE(first, 0x340);
        HashLayout layout = null;
        java.util.Iterator layouts = ArrayIteratorKt.iterator(HashLayout.REGISTRY);
        while (layouts.hasNext()) {
            HashLayout candidate = (HashLayout) layouts.next();
            if (candidate.headerOffset == layoutHeaderOffset) {
                layout = candidate;
                break;
            }
        }
        // When no registry entry matches, the package is refused. The message lists the supported
        // entries, rendered through Transform(25).
        if (layout == null) {
            throw new StfsException("unknown STFS hash layout header 0x"
                    + Integer.toString(layoutHeaderOffset, 16)
                    + " (supported: " + ArraysKt.joinToString(HashLayout.REGISTRY, ", ", "", "", -1, "...", new Transform(25))
                    + "); refusing to guess a table structure",
                    ErrorKind.UNKNOWN_LAYOUT, null);
        }
        // the header must agree with the layout it claims
        int headerSpan = (layout.headerOffset + 4095) / 4096;
        if (headerSpan != layout.headerBlocks) {
            throw new StfsException("STFS header 0x" + Integer.toString(layoutHeaderOffset, 16)
                    + " needs " + headerSpan + " header blocks, layout says " + layout.headerBlocks,
                    ErrorKind.MALFORMED, null);
        }
        // Content type, version and title id are read big-endian and stored as they are, without
        // any check.
        long contentType = ByteUtils.readUint32BE(first, 0x344);
        long version = ByteUtils.readUint32BE(first, 0x348);
        long titleId = ByteUtils.readUint32BE(first, 0x360);
        // The display name is the 0x100-byte UTF-16BE field at 0x411..0x511, with trailing NULs
        // stripped and then whitespace trimmed. With the full 4096-byte buffer the length guard
        // passes; a shorter buffer gives an empty name.
        String displayName = first.length < 0x512
                ? ""
                : StringUtils.trim(StringUtils.trimEnd(new String(ArraysKt.copyOfRange(first, 0x411, 0x511),
                StandardCharsets.UTF_16BE), '\0')).toString();
        // the volume descriptor geometry
        int descriptorSize = first[0x379] & 0xFF;
        if (descriptorSize != 0x24) {
            throw new StfsException("volume descriptor size 0x"
                    + Integer.toString(descriptorSize, 16) + ", expected 0x24",
                    ErrorKind.MALFORMED, null);
        }
        // Block separation is only stored in the returned header. The offset arithmetic in this
        // method does not use it.
        int blockSeparation = first[0x37B] & 0xFF;
        // Unlike the other multi-byte fields, this count is little-endian: bytes 0x02 and 0x00 at
        // 0x37C and 0x37D give 2.
        int fileTableBlockCount = (first[0x37C] & 0xFF) | ((first[0x37D] & 0xFF) << 8);
        int fileTableStart = ByteUtils.readUint24BE(first, 0x37E);
        long allocatedBlocks = ByteUtils.readUint32BE(first, 0x395);
        // The table must have 1 to 16 blocks, which caps tableBytes at 64 KiB, and the allocated
        // block count must be nonzero.
        if (fileTableBlockCount == 0) {
            throw new StfsException("file table block count is zero", ErrorKind.MALFORMED, null);
        }
        if (fileTableBlockCount > 16) {
            throw new StfsException("file table block count " + fileTableBlockCount
                    + " exceeds the " + 16 + "-block sanity limit",
                    ErrorKind.MALFORMED, null);
        }
        if (allocatedBlocks == 0) {
            throw new StfsException("allocated block count is zero", ErrorKind.MALFORMED, null);
        }
        // Only the SAVE layout has this extra ceiling on allocated blocks.
        if (layout == HashLayout.SAVE && allocatedBlocks > 28900L) {
            throw new StfsException("0x971A package has " + allocatedBlocks
                    + " data blocks; the layout is only verified below 0x70E4 (28900)",
                    ErrorKind.UNSUPPORTED_LIMIT, null);
        }
        // the header's SHA-1 at 0x32C covers 0x344 up to the end of the header blocks
        long headerHashedEnd = (long) (layout.headerBlocks + layout.separation) * 4096
                - (long) layout.separation * 4096;
        // The 20 bytes at 812 (0x32C) are compared with the SHA-1 of bytes 836 (0x344) up to
        // headerHashedEnd. MessageDigest.isEqual compares the whole arrays.
        byte[] storedHeaderSha = source.readAt(812L, 20);
        byte[] headerSha = ByteUtils.sha1(source.readAt(836L, (int) (headerHashedEnd - 836)));
        if (!MessageDigest.isEqual(storedHeaderSha, headerSha)) {
            throw new StfsException("header SHA-1 at 0x32C does not cover 0x344..0x"
                    + Long.toString(headerHashedEnd, 16) + " (stored " + ByteUtils.toHex(storedHeaderSha)
                    + ", actual " + ByteUtils.toHex(headerSha) + "); wrong layout or corrupt header",
                    ErrorKind.HASH_MISMATCH, null);
        }
        // The long cast keeps start plus count from overflowing int. For example start 10 and
        // count 2 against 11 allocated blocks gives 12 > 11, which is rejected.
        if ((long) fileTableStart + fileTableBlockCount > allocatedBlocks) {
            throw new StfsException("file table blocks " + fileTableStart + "+"
                    + fileTableBlockCount + " exceed " + allocatedBlocks + " allocated blocks",
                    ErrorKind.MALFORMED, null);
        }
        // Each table block is located through blockOffset, which rejects blocks past the end of
        // the source, and is copied into one buffer. Because 4096 is a multiple of 64, each block
        // holds exactly 64 entries and none straddles two blocks.
        byte[] tableBytes = new byte[fileTableBlockCount * 4096];
        for (int i = 0; i < fileTableBlockCount; i++) {
            long blockOffset = blockOffset(source, layout, fileTableStart + i);
            byte[] block = source.readAt(blockOffset, 4096);
            System.arraycopy(block, 0, tableBytes, i * 4096, block.length);
        }
        // 64-byte entries until a zero first byte
        ArrayList<StfsEntry> entries = new ArrayList<>();
        // The scan stops at the first entry whose first byte is zero or at the end of the buffer.
        // A full table with no terminator therefore yields blockCount × 64 entries.
        for (int offset = 0; offset + 64 <= tableBytes.length; offset += 64) {
            byte[] raw = ArraysKt.copyOfRange(tableBytes, offset, offset + 64);
            if (raw[0] == 0) {
                break; // the table's own end
            }
            // The low six bits of the flags byte give the name length, which must be 1 to 40. The
            // name is read from the start of the entry. Bits 0x40 and 0x80 become the two booleans
            // passed to StfsEntry.
            int flags = raw[0x28] & 0xFF;
            int nameLength = flags & 0x3F;
            if (nameLength == 0 || nameLength > 40) {
                throw new StfsException("invalid name length " + nameLength
                        + " at file table entry " + entries.size(),
                        ErrorKind.MALFORMED, null);
            }
            String name = new String(raw, 0, nameLength, StandardCharsets.ISO_8859_1);
            // the parent index is a signed 16-bit value
            int parent = ((raw[0x32] & 0xFF) << 8) | (raw[0x33] & 0xFF);
            if (parent >= 32768) {
                parent -= 65536;
            }
            // The entry's index is its position in the list, so the parent values checked below
            // refer to these positions.
            entries.add(new StfsEntry(
                    entries.size(),
                    name,
                    flags,
                    (flags & 0x40) != 0,
                    (flags & 0x80) != 0,
                    ByteUtils.readUint24BE(raw, 0x29),
                    ByteUtils.readUint24BE(raw, 0x2F),
                    parent,
                    ByteUtils.readUint32BE(raw, 0x34)));
        }
        // A table whose very first entry starts with a zero byte ends up here.
        if (entries.isEmpty()) {
            throw new StfsException("STFS file table is empty", ErrorKind.MALFORMED, null);
        }
        // every entry is bounded by the table size and the allocated block count
        for (StfsEntry entry : entries) {
            // A parent of -1 is accepted. Any other parent must be the index of an existing entry.
            if (entry.parent < -1 || entry.parent >= entries.size()) {
                throw new StfsException("bad parent index " + entry.parent + " on " + entry.name,
                        ErrorKind.MALFORMED, null);
            }
            // Directory entries skip all block checks.
            if (!entry.directory) {
                // A file with size 0 and no blocks is accepted; a positive size with zero blocks
                // is not.
                if (entry.blocks == 0 && entry.size > 0) {
                    throw new StfsException(entry.name + ": " + entry.size
                            + " bytes but no data blocks", ErrorKind.MALFORMED, null);
                }
                if (entry.blocks > 0) {
                    // The start block is checked for every file that has blocks. The full run is
                    // bounded only for entries marked consecutive.
                    if (entry.start >= allocatedBlocks) {
                        throw new StfsException(entry.name + ": start block " + entry.start
                                + " is beyond " + allocatedBlocks + " allocated blocks",
                                ErrorKind.MALFORMED, null);
                    }
                    if (entry.consecutive && (long) entry.start + entry.blocks > allocatedBlocks) {
                        throw new StfsException(entry.name + ": blocks " + entry.start + ".."
                                + (entry.start + entry.blocks - 1) + " exceed "
                                + allocatedBlocks + " allocated blocks",
                                ErrorKind.MALFORMED, null);
                    }
                    // With the long cast, the size must fit in the entry's blocks: 3 blocks allow
                    // up to 12288 bytes, and 12289 is rejected.
                    if (entry.size > (long) entry.blocks * 4096) {
                        throw new StfsException(entry.name + ": size " + entry.size
                                + " exceeds " + entry.blocks + " blocks ("
                                + entry.blocks * 4096 + " bytes)",
                                ErrorKind.MALFORMED, null);
                    }
                }
            }
        }
        // the level-0 hash table must hash data block 0 for the layout to fit this package
        long table0Offset = layout.tableOffset(0);
        byte[] table0First = source.readAt(table0Offset, 24);
        byte[] data0 = source.readAt(blockOffset(source, layout, 0), 4096);
        byte[] actualData0Sha = ByteUtils.sha1(data0);
        byte[] storedData0Sha = ArraysKt.copyOfRange(table0First, 0, 20);
        if (!MessageDigest.isEqual(storedData0Sha, actualData0Sha)) {
            throw new StfsException("level-0 table at 0x" + Long.toString(table0Offset, 16)
                    + " does not hash data block 0 (stored " + ByteUtils.toHex(storedData0Sha)
                    + ", actual " + ByteUtils.toHex(actualData0Sha) + "); layout 0x"
                    + Integer.toString(layoutHeaderOffset, 16) + " does not match this package",
                    ErrorKind.HASH_MISMATCH, null);
        }
        // The returned header carries the chosen layout and the full entry list that later reads
        // use.
        return new StfsHeader(magic, layout, contentType, version, titleId, displayName,
                blockSeparation, fileTableBlockCount, fileTableStart, allocatedBlocks, entries);
    }

    /** The file offset of a data block, with the device range proven before it is followed. */
    public static final long blockOffset(DataSource source, HashLayout layout, int block)
            throws StfsException {
        // The layout maps the block number to a file offset. The bound covers the whole 4096-byte
        // block, so a block starting 100 bytes before the end is rejected, and so is a negative
        // offset. The block number appears in the message in hex.
        long offset = layout.dataBlockOffset(block);
        if (offset < 0 || offset + 4096 > source.length()) {
            throw new StfsException("data block " + Integer.toString(block, 16) + " at 0x"
                    + Long.toString(offset, 16) + " is past the end of the package (0x"
                    + Long.toString(source.length(), 16) + ")",
                    ErrorKind.TRUNCATED, null);
        }
        return offset;
    }

    public static ArrayList<DpFileListEntry> parseFileList(byte[] data) throws StfsException {
        // A buffer under 48 bytes cannot hold even a terminator record, so it is reported as
        // TRUNCATED rather than as empty.
        if (data.length < 48) {
            throw new StfsException("DpFileList.bin is " + data.length
                    + " bytes, shorter than one 48-byte record",
                    ErrorKind.TRUNCATED, null);
        }
        ArrayList<DpFileListEntry> entries = new ArrayList<>();
        int offset = 0;
        // parse only at whole-record offsets; trailing bytes that do not fill one are ignored
        while (offset + 48 <= data.length) {
            long magic = ByteUtils.readUint32BE(data, offset);
            long priority = ByteUtils.readUint32BE(data, offset + 4);
            long second = ByteUtils.readUint32BE(data, offset + 8);
            long third = ByteUtils.readUint32BE(data, offset + 12);
            // A record whose first 16 bytes are zero ends the list, even when more bytes follow
            // it.
            if (magic == 0 && priority == 0 && second == 0 && third == 0) {
                break; // the terminator record
            }
            // The magic and the two following fields must match their fixed values exactly. The
            // error names the record by its index.
            if (magic != 610) {
                throw new StfsException("DpFileList record " + entries.size()
                        + " has magic 0x" + Long.toString(magic, 16) + ", expected 0x"
                        + Long.toString(610L, 16),
                        ErrorKind.MALFORMED, null);
            }
            if (second != 100 || third != 101) {
                throw new StfsException("DpFileList record " + entries.size()
                        + " has fields " + second + "/" + third + ", expected 100/101",
                        ErrorKind.MALFORMED, null);
            }
            // The name is the record's last 32 bytes in ISO-8859-1, with trailing NULs removed. A
            // NUL inside the name remains and then fails isSafeFileName as a control character.
            String name = StringUtils.trimEnd(new String(ArraysKt.copyOfRange(data, offset + 16,
                    offset + 48), StandardCharsets.ISO_8859_1), '\0');
            if (name.length() == 0) {
                throw new StfsException("DpFileList record "
                        + entries.size() + " has an empty name",
                        ErrorKind.MALFORMED, null);
            }
            // The extension check lowercases with the ROOT locale, so "DATA.CPK" passes, while
            // "dir/a.cpk" fails on its separator.
            if (!isSafeFileName(name) || !StringChecks.endsWith(name.toLowerCase(Locale.ROOT), ".cpk", false)) {
                throw new StfsException("DpFileList record " + entries.size()
                        + " has an unsafe or non-CPK name: " + name,
                        ErrorKind.MALFORMED, null);
            }
            // Priority and the two fields are narrowed to int, and the index is the record's
            // position in the list.
            entries.add(new DpFileListEntry(entries.size(), (int) priority, (int) second, (int) third, name));
            offset += 48;
        }
        // This is reached when the first record is already the terminator.
        if (entries.isEmpty()) {
            throw new StfsException("DpFileList.bin has no records", ErrorKind.MALFORMED, null);
        }
        return entries;
    }

    /** One safe path component: no separators, no traversal, no control bytes. */
    public static final boolean isSafeFileName(String name) {
        // The name must be 1 to 200 characters long.
        if (name.length() == 0 || name.length() > 200) {
            return false;
        }
        if (name.equals(".") || name.equals("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A slash, backslash, colon or any char below 0x20 (NUL, tab, newline) rejects the
            // name. Non-ASCII characters pass.
            if (c == '/' || c == '\\' || c == ':' || c < 0x20) {
                return false;
            }
        }
        return true;
    }

    public static String prefixForKind(InstallSlot kind) {
        // The mapping depends on enum ordinals 0 to 2, so reordering InstallSlot changes the
        // prefixes. A kind beyond ordinal 2 throws NoBranchException, which also makes
        // clearSlotProperties throw for it.
        switch (kind.ordinal()) {
            case 0:
                return "patch.";
            case 1:
                return "edit.";
            case 2:
                return "system.";
            default:
                throw new NoBranchException();
        }
    }

    /** Queries a single column of a document; null when it is absent or the query fails. */
    public static String queryString(android.content.Context context, Uri documentUri, String column) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Only the one requested column is projected, with no selection or sort order.
            cursor = resolver.query(documentUri, new String[]{column}, null, null, null);
            // A query that returns no row, or a SQL NULL in that column, gives null.
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            return cursor.getString(0);
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }

    public static Journal readJournal(File file) throws IOException {
        Checks.checkParameter(file, "file");
        Properties props = new Properties();
        // The stream is closed by try-with-resources. An IOException from opening or loading
        // reaches the caller.
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        // Anything but the exact version string "1" rejects the journal.
        if (!Checks.areEqual(props.getProperty("version"), "1")) {
            throw new IllegalArgumentException("unknown journal version");
        }
        // "id" is preferred, and "install.id" is the fallback.
        String id = props.getProperty("id");
        if (id == null) {
            id = props.getProperty("install.id");
            if (id == null) {
                throw new IllegalArgumentException("journal has no id");
            }
        }
        String opName = props.getProperty("op");
        if (opName == null) {
            throw new IllegalArgumentException("journal has no op");
        }
        // Enum.valueOf throws IllegalArgumentException for an unknown name, so an unknown op or
        // phase fails the read just like a missing key.
        Operation op = Operation.valueOf(opName);
        String phaseName = props.getProperty("phase");
        if (phaseName == null) {
            throw new IllegalArgumentException("journal has no phase");
        }
        JournalPhase phase = JournalPhase.valueOf(phaseName);
        // numeric props fall back on malformed input rather than aborting the journal read
        String createdText = props.getProperty("created");
        Long createdParsed;
        long created = (createdText != null && (createdParsed = NumberParsing.parseLongOrNull(createdText)) != null)
                ? createdParsed : 0L;
        String slotCountText = props.getProperty("slot.count");
        Integer slotCountParsed;
        // A missing or non-numeric slot.count gives 0, and the journal then reads with no slots. A
        // negative count makes the ArrayList constructor throw IllegalArgumentException.
        int slotCount = (slotCountText != null && (slotCountParsed = NumberParsing.parseIntOrNull(slotCountText)) != null)
                ? slotCountParsed : 0;

        ArrayList<JournalSlot> slots = new ArrayList<>(slotCount);
        for (int i = 0; i < slotCount; i++) {
            // Each slot's keys share a prefix built from its index. Slots are read for indexes 0
            // to count-1, and a missing kind at any index aborts the whole read.
            String prefix = HashStringUtils.joinWithInt("slot.", i, ".");
            String slotName = props.getProperty(prefix + "slot");
            if (slotName == null) {
                throw new IllegalArgumentException(
                        HashStringUtils.joinWithInt("journal slot ", i, " has no kind"));
            }
            // Unknown kind names are rejected here, whereas readInstallResult drops them.
            InstallSlot kind = SlotKindRegistry.find(slotName);
            if (kind == null) {
                throw new IllegalArgumentException(
                        HashStringUtils.joinWithInt("journal slot ", i, " has an unknown kind"));
            }
            // the route is re-derived from the kind; a disagreeing journal is rejected
            String recordedTarget = props.getProperty(prefix + "target");
            // An absent target defaults to kind.path, and a present target must equal it exactly.
            // The stored target is therefore always kind.path.
            if (recordedTarget == null) {
                recordedTarget = kind.path;
            }
            if (!recordedTarget.equals(kind.path)) {
                throw new IllegalArgumentException("journal routes " + kind.label + " to " + recordedTarget);
            }
            String stateName = props.getProperty(prefix + "state");
            // The state defaults to PENDING; an unknown state name throws through valueOf.
            if (stateName == null) {
                stateName = "PENDING";
            }
            SlotState state = SlotState.valueOf(stateName);
            String hadActiveName = props.getProperty(prefix + "hadActive");
            // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
            // "yes" reads as false.
            boolean hadActive = hadActiveName != null ? Boolean.parseBoolean(hadActiveName) : false;
            // The staged, backup, previousBackup and previousBackupTemp paths are null when their
            // keys are absent.
            JournalSlot slot = new JournalSlot(
                    kind,
                    state,
                    hadActive,
                    recordedTarget,
                    props.getProperty(prefix + "staged"),
                    props.getProperty(prefix + "backup"),
                    props.getProperty(prefix + "previousBackup"),
                    props.getProperty(prefix + "previousBackupTemp"));
            slots.add(slot);
        }
        // The work value is null when the key is absent.
        return new Journal(id, op, phase, slots, created, props.getProperty("work"));
    }

    // The method never throws for bad content. It returns null when owner is null, the file is
    // absent or fails to load, the version is not "1", or the state is missing or not an Outcome
    // name.
    public static JournalRecord readInstallResult(File owner) {
        Properties props = null;
        if (owner != null) {
            File resultFile = new File(owner, "patch-install-result.properties");
            if (resultFile.isFile()) {
                props = new Properties();
                Object loadResult;
                // A read failure is captured as a Result failure instead of propagating.
                try {
                    try (FileInputStream in = new FileInputStream(resultFile)) {
                        props.load(in);
                    }
                    loadResult = Unit.INSTANCE;
                } catch (Throwable error) {
                    loadResult = ResultKt.createFailure(error);
                }
                // A load failure or a wrong version clears props, which makes the method return
                // null below.
                if (loadResult instanceof Result.Failure || !Checks.areEqual(props.getProperty("version"), "1")) {
                    props = null;
                }
            }
        }
        if (props == null) {
            return null;
        }
        // each field parses independently with its own fallback
        String stateName = props.getProperty("state");
        if (stateName == null) {
            return null;
        }
        Object stateResult;
        try {
            stateResult = Outcome.valueOf(stateName);
        } catch (Throwable error) {
            stateResult = ResultKt.createFailure(error);
        }
        // An unknown state name invalidates the whole record, not just one field.
        Outcome state = (Outcome) (stateResult instanceof Result.Failure ? null : stateResult);
        if (state == null) {
            return null;
        }
        String phaseName = props.getProperty("phase");
        InstallPhase phase;
        // A missing or unknown phase defaults to DONE.
        if (phaseName != null) {
            Object phaseResult;
            try {
                phaseResult = InstallPhase.valueOf(phaseName);
            } catch (Throwable error) {
                phaseResult = ResultKt.createFailure(error);
            }
            phase = (InstallPhase) (phaseResult instanceof Result.Failure ? null : phaseResult);
            if (phase == null) {
                phase = InstallPhase.DONE;
            }
        } else {
            phase = InstallPhase.DONE;
        }
        String message = props.getProperty("message");
        if (message == null) {
            message = "";
        }
        String slotsText = props.getProperty("slots");
        if (slotsText == null) {
            slotsText = "";
        }
        // unknown slot names are dropped
        Iterable<String> parts = (Iterable<String>) StringUtils.split(slotsText, new char[]{','}, 0, 6);
        List<InstallSlot> slots = new ArrayList<>();
        // Each comma-separated name is trimmed first, so " a , b" looks up "a" and "b".
        for (String part : parts) {
            String name = StringUtils.trim(part).toString();
            InstallSlot kind = SlotKindRegistry.find(name);
            if (kind != null) {
                slots.add(kind);
            }
        }
        // Every numeric field from here on defaults to 0 when its key is missing or not a number,
        // so a partly written file still yields a record.
        String bytesText = props.getProperty("bytes");
        Long bytesParsed;
        long bytes = ((bytesText != null && (bytesParsed = NumberParsing.parseLongOrNull(bytesText)) != null))
                ? MathUtil.valueOrDefault(bytesParsed, 0L) : 0L;
        String timestampText = props.getProperty("timestamp");
        Long timestampParsed;
        long timestamp = ((timestampText != null && (timestampParsed = NumberParsing.parseLongOrNull(timestampText)) != null))
                ? timestampParsed : 0L;
        String installId = props.getProperty("install.id");
        if (installId == null) {
            installId = "";
        }
        String startedAtText = props.getProperty("install.startedAt");
        Long startedAtParsed;
        long startedAt = ((startedAtText != null && (startedAtParsed = NumberParsing.parseLongOrNull(startedAtText)) != null))
                ? startedAtParsed : 0L;
        String updatedAtText = props.getProperty("install.updatedAt");
        Long updatedAtParsed;
        long updatedAt = ((updatedAtText != null && (updatedAtParsed = NumberParsing.parseLongOrNull(updatedAtText)) != null))
                ? updatedAtParsed : 0L;
        String finishedAtText = props.getProperty("install.finishedAt");
        Long finishedAtParsed;
        long finishedAt = ((finishedAtText != null && (finishedAtParsed = NumberParsing.parseLongOrNull(finishedAtText)) != null))
                ? finishedAtParsed : 0L;
        String durationText = props.getProperty("install.durationMs");
        Long durationParsed;
        long durationMs = ((durationText != null && (durationParsed = NumberParsing.parseLongOrNull(durationText)) != null))
                ? MathUtil.valueOrDefault(durationParsed, 0L) : 0L;
        String pidText = props.getProperty("install.pid");
        Long pidParsed;
        long pid = ((pidText != null && (pidParsed = NumberParsing.parseLongOrNull(pidText)) != null))
                ? pidParsed : 0L;
        String percentText = props.getProperty("install.percent");
        Integer percentParsed;
        int percent = ((percentText != null && (percentParsed = NumberParsing.parseIntOrNull(percentText)) != null))
                ? MathUtil.coerceIn(percentParsed, 0, 100) : 0;
        String processedText = props.getProperty("install.processedBytes");
        Long processedParsed;
        long processedBytes = ((processedText != null && (processedParsed = NumberParsing.parseLongOrNull(processedText)) != null))
                ? processedParsed : 0L;
        String totalText = props.getProperty("install.totalBytes");
        Long totalParsed;
        long totalBytes = ((totalText != null && (totalParsed = NumberParsing.parseLongOrNull(totalText)) != null))
                ? totalParsed : 0L;
        // The string fields default to an empty string, never null.
        String file = props.getProperty("install.file");
        if (file == null) {
            file = "";
        }
        String policy = props.getProperty("install.policy");
        if (policy == null) {
            policy = "";
        }
        String selection = props.getProperty("install.selection");
        if (selection == null) {
            selection = "";
        }
        String sourceKind = props.getProperty("install.sourceKind");
        if (sourceKind == null) {
            sourceKind = "";
        }
        String planCpkText = props.getProperty("install.planCpk");
        Integer planCpkParsed;
        int planCpk = ((planCpkText != null && (planCpkParsed = NumberParsing.parseIntOrNull(planCpkText)) != null))
                ? planCpkParsed : 0;
        String planBytesText = props.getProperty("install.planBytes");
        Long planBytesParsed;
        long planBytes = ((planBytesText != null && (planBytesParsed = NumberParsing.parseLongOrNull(planBytesText)) != null))
                ? planBytesParsed : 0L;
        String dpBytesText = props.getProperty("install.dpBytes");
        Long dpBytesParsed;
        long dpBytes = ((dpBytesText != null && (dpBytesParsed = NumberParsing.parseLongOrNull(dpBytesText)) != null))
                ? dpBytesParsed : 0L;
        String dpEntriesText = props.getProperty("install.dpEntries");
        Integer dpEntriesParsed;
        int dpEntries = ((dpEntriesText != null && (dpEntriesParsed = NumberParsing.parseIntOrNull(dpEntriesText)) != null))
                ? dpEntriesParsed : 0;
        // Only the "slots" and "phase" keys are read. The "install.slots" and "install.phase"
        // copies that the writers also store are not read back.
        return new JournalRecord(state, phase, message, slots, bytes, timestamp,
                installId, startedAt, updatedAt, finishedAt, durationMs, pid, percent,
                processedBytes, totalBytes, file, policy, selection, sourceKind,
                planCpk, planBytes, dpBytes, dpEntries);
    }

    public static Properties readPatchState(File owner) {
        // A missing or unreadable file gives empty Properties here, unlike updatePatchState, which
        // fails on an unreadable file.
        return loadProperties(new File(owner, "patch-state.properties"));
    }

    public static Properties loadProperties(File file) {
        Properties props = new Properties();
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Throwable ignored) {
                // a file that cannot be read leaves what was loaded so far
            }
        }
        return props;
    }

    /**
     * Sets the distance between the view's top edge and the baseline of the view's first line of text.
     */
    public static void setFirstBaselinePadding(TextView view, int firstBaselineToTopHeight) {
        // A negative target is rejected on every API level.
        if (firstBaselineToTopHeight < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            view.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
        } else {
            // Below API 28 the effect is built from top padding. The font's top (or its ascent
            // without font padding) is negative, so the padding equals the target plus that value:
            // a target of 30 with top -22 gives 8. When the target is not above |top| the padding
            // stays unchanged, because it would have to be negative.
            Paint.FontMetricsInt fontMetrics = view.getPaint().getFontMetricsInt();
            int expectedPadding;
            if (view.getIncludeFontPadding()) {
                expectedPadding = fontMetrics.top;
            } else {
                expectedPadding = fontMetrics.ascent;
            }
            if (firstBaselineToTopHeight > Math.abs(expectedPadding)) {
                view.setPadding(
                        view.getPaddingLeft(),
                        firstBaselineToTopHeight + expectedPadding,
                        view.getPaddingRight(),
                        view.getPaddingBottom());
            }
        }
    }

    /**
     * Sets the distance between the view's bottom edge and the baseline of the view's last line of text.
     */
    public static void setBottomPadding(TextView view, int bottomToLastBaselineHeight) {
        if (bottomToLastBaselineHeight < 0) {
            throw new IllegalArgumentException();
        }
        // This works the same on every API level. bottom (or descent) is positive, so a target of
        // 20 with descent 5 gives a bottom padding of 15. A target not above that metric leaves
        // the padding as it is.
        Paint.FontMetricsInt fontMetrics = view.getPaint().getFontMetricsInt();
        int expectedPadding;
        if (view.getIncludeFontPadding()) {
            expectedPadding = fontMetrics.bottom;
        } else {
            expectedPadding = fontMetrics.descent;
        }
        if (bottomToLastBaselineHeight > Math.abs(expectedPadding)) {
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    bottomToLastBaselineHeight - expectedPadding);
        }
    }

    /**
     * Sets the line spacing between each line of text to a fixed distance.
     */
    public static void setLineSpacingPx(TextView view, int lineHeight) {
        if (lineHeight < 0) {
            throw new IllegalArgumentException();
        }
        // getFontMetricsInt(null) returns the font's own line spacing. The difference is added as
        // extra spacing with multiplier 1: a requested 24 against a font value of 19 adds 5. An
        // equal value leaves the spacing untouched.
        int originalLineHeight = view.getPaint().getFontMetricsInt(null);
        if (lineHeight != originalLineHeight) {
            view.setLineSpacing(lineHeight - originalLineHeight, 1f);
        }
    }

    /**
     * Stores the surrounding text and the selection head and end in the editor info's extras.
     */
    public static void putSurroundingText(EditorInfo editorInfo, CharSequence textBeforeCursor,
                                   int selectionHead,
                                   int selectionTail) {
        // A Bundle is created when extras is missing, so the puts below never meet null.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        // The text is copied into a SpannableStringBuilder, so later edits to the caller's text do
        // not change what is stored. Null text stores null under the key. The keys are the
        // androidx EditorInfoCompat names, so readers that use those keys find the values.
        CharSequence newSequence = textBeforeCursor != null ?
                new SpannableStringBuilder(textBeforeCursor) : null;
        editorInfo.extras.putCharSequence(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", newSequence);
        editorInfo.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        editorInfo.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionTail);
    }

    /** The {@code .properties} sidecar beside a data file. */
    public static File propertiesFileFor(File file) {
        // For example /x/a.bin maps to /x/a.bin.properties. A file with no parent gives a sidecar
        // relative to the working directory.
        return new File(file.getParentFile(), HashStringUtils.concat(file.getName(), ".properties"));
    }

    /** The data size of {@code file}, treating a directory as the sum of its contents. */
    public static SlotSize measureSize(File file) {
        SlotSize empty = SlotSize.EMPTY;
        // Null or missing paths measure as EMPTY.
        if (file == null || !file.exists()) {
            return empty;
        }
        try {
            // A regular file counts as one file of its own length.
            if (file.isFile()) {
                return new SlotSize(file.length(), 1);
            }
            // A directory is walked and filtered by Transform(26). The byte count is the sum of
            // the kept files' lengths, and the file count is their number.
            FileTreeWalk tree = FileIO.openTree(file);
            List<File> files = SequencesKt.toList(SequencesKt.filter(
                    tree, new Transform(26)));
            long bytes = 0;
            for (File f : files) {
                bytes += f.length();
            }
            return new SlotSize(bytes, files.size());
        } catch (Throwable exception) {
            return empty;
        }
    }

    /** The summed data size of every file in {@code files}, saturating on overflow. */
    public static SlotSize measureTotal(List<File> files) {
        SlotSize total = SlotSize.EMPTY;
        for (File file : files) {
            SlotSize size = measureSize(file);
            // The starting value is MAX, so an overflow leaves it there: a running total of MAX-10
            // plus 20 makes addExact throw and the total becomes MAX. Once saturated, any later
            // positive size overflows again and the total stays at MAX. File counts are added as
            // plain ints.
            long bytes = Long.MAX_VALUE;
            try {
                bytes = Math.addExact(total.bytes, size.bytes);
            } catch (ArithmeticException overflow) {
                // stays at Long.MAX_VALUE
            }
            total = new SlotSize(bytes, total.files + size.files);
        }
        return total;
    }

    /** Removes the given keys from the installed patch state file and stores the given values. */
    public static void updatePatchState(File owner, Map setProps, Set removeKeys) throws IOException {
        Checks.checkParameter(removeKeys, "remove");
        File file = new File(owner, "patch-state.properties");
        // This is a read-modify-write. A missing state file starts from empty Properties, and an
        // unreadable one fails here without being rewritten.
        Properties props = new Properties();
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        // Removals run before sets, so a key that appears in both ends up with the new value.
        for (Object key : removeKeys) {
            props.remove((String) key);
        }
        for (Map.Entry entry : (Set<Map.Entry>) setProps.entrySet()) {
            props.put((String) entry.getKey(), (String) entry.getValue());
        }
        // The write goes through writePropertiesFileAlt, which uses the same temp-file, sync and
        // move steps as writePropertiesFile.
        writePropertiesFileAlt(file, props, "PES 2018 installed patch state");
    }

    public static final String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            // The file is read in 64 KiB chunks until read returns -1 at end of stream. An empty
            // file gives the digest of empty input.
            byte[] buffer = new byte[1 << 16];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return ByteUtils.toHex(digest.digest());
    }

    /** Writes the live progress heartbeat of a running import. */
    public static void writeLiveHeartbeat(File owner, LiveStatus live) throws IOException {
        // When owner is not an existing directory the call does nothing, so a heartbeat never
        // creates that folder.
        if (owner == null || !owner.isDirectory()) {
            return;
        }
        // These keys have no "install." prefix, except install.id, so they differ from the keys in
        // the result file.
        Properties props = new Properties();
        props.put("version", "1");
        props.put("install.id", live.installId);
        props.put("pid", String.valueOf(live.pid));
        props.put("startedAt", String.valueOf(live.startedAt));
        props.put("updatedAt", String.valueOf(live.updatedAt));
        props.put("phase", live.phase.name());
        props.put("percent", String.valueOf(live.percent));
        props.put("processedBytes", String.valueOf(live.processedBytes));
        props.put("totalBytes", String.valueOf(live.totalBytes));
        props.put("file", live.file);
        // Slots are joined with commas after mapping through Transform(27).
        props.put("slots", CollectionsKt.joinToString((Iterable) live.slots, ",", "", "", -1, "...", new Transform(27)));
        writePropertiesFile(new File(owner, "patch-install-live.properties"), props, "PES 2018 patch import heartbeat");
    }

    /** Stores the properties in a synced temporary file, then moves it over the target. */
    public static final void writePropertiesFile(File file, Properties props, String comment) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored. If the folder still does not exist, the
            // FileOutputStream below throws.
            parent.mkdirs();
        }
        // The temp file sits in the same directory under the name plus ".tmp", so the move is a
        // rename within one directory. A leftover temp file from an earlier failed run is
        // truncated and reused.
        File temp = new File(file.getParentFile(), HashStringUtils.concat(file.getName(), ".tmp"));
        try (FileOutputStream out = new FileOutputStream(temp)) {
            props.store(out, comment);
            // Syncing forces the bytes to storage before the rename, so the target never names a
            // file whose content was not yet written.
            out.getFD().sync();
        }
        try {
            // An atomic replace is tried first. Where the platform refuses it, a plain replacing
            // move follows, which has no atomicity guarantee.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void writeInstallResult(File owner, JournalRecord run) throws IOException {
        // When owner is not an existing directory the call does nothing.
        if (owner == null || !owner.isDirectory()) {
            return;
        }
        long stamp = run.timestamp;
        // An updatedAt or finishedAt of 0 or less is replaced by the timestamp: finishedAt 0 with
        // timestamp 5000 stores 5000.
        Long updatedRaw = run.updatedAt > 0 ? Long.valueOf(run.updatedAt) : null;
        long updatedAt = updatedRaw != null ? updatedRaw : stamp;
        Long finishedRaw = run.finishedAt > 0 ? Long.valueOf(run.finishedAt) : null;
        long finishedAt = finishedRaw != null ? finishedRaw : stamp;
        Properties props = new Properties();
        props.put("version", "1");
        props.put("state", run.state.name());
        props.put("phase", run.phase.name());
        // The message is cut to one line of 400 characters, and the file name below to 200.
        props.put("message", sanitizeAndTruncate(400, run.message));
        props.put("slots", CollectionsKt.joinToString((Iterable) run.slots, ",", "", "", -1, "...", new Transform(28)));
        props.put("bytes", String.valueOf(run.bytes));
        props.put("timestamp", String.valueOf(stamp));
        props.put("install.id", run.installId);
        props.put("install.startedAt", String.valueOf(run.startedAt));
        props.put("install.updatedAt", String.valueOf(updatedAt));
        props.put("install.finishedAt", String.valueOf(finishedAt));
        props.put("install.durationMs", String.valueOf(run.durationMs));
        props.put("install.pid", String.valueOf(run.pid));
        props.put("install.phase", run.phase.name());
        props.put("install.percent", String.valueOf(run.percent));
        props.put("install.processedBytes", String.valueOf(run.processedBytes));
        props.put("install.totalBytes", String.valueOf(run.totalBytes));
        props.put("install.file", sanitizeAndTruncate(200, run.file));
        props.put("install.slots", CollectionsKt.joinToString((Iterable) run.slots, ",", "", "", -1, "...", new Transform(29)));
        props.put("install.policy", run.policy);
        props.put("install.selection", run.selection);
        props.put("install.sourceKind", run.sourceKind);
        props.put("install.planCpk", String.valueOf(run.planCpk));
        props.put("install.planBytes", String.valueOf(run.planBytes));
        props.put("install.dpBytes", String.valueOf(run.dpBytes));
        props.put("install.dpEntries", String.valueOf(run.dpEntries));
        // This is the same file writeInProgressResult writes, so a finished run replaces the
        // RUNNING record.
        writePropertiesFile(new File(owner, "patch-install-result.properties"), props, "PES 2018 last patch import result");
    }

    /** Turn a framework throwable into the container's single archive error type. */
    public static ArchiveException toArchiveError(String operation, Throwable cause) {
        Checks.checkParameter(operation, "action");
        String message = cause.getMessage();
        if (message == null) {
            // A cause without a message is described by its toString instead.
            message = cause.toString();
        }
        String detail = message;
        // The detail is lowercased with the US locale, so matching does not depend on the device
        // language. "Wrong Password" gives PASSWORD with a hint to supply the password, and "disk
        // full" gives IO. In both cases the cause stays attached.
        String folded = HashStringUtils.toLowerCaseWithLocale(Locale.US, "US", detail, Locale.US, "toLowerCase(...)");
        // the framework names an encrypted archive several ways; any of them is a password prompt
        boolean encrypted = StringUtils.contains(folded, "passphrase", false)
                || StringUtils.contains(folded, "password", false)
                || StringUtils.contains(folded, "encrypt", false);
        ArchiveErrorCode code = encrypted ? ArchiveErrorCode.PASSWORD : ArchiveErrorCode.IO;
        return new ArchiveException(encrypted
                ? (operation + ": " + detail + " (the archive is encrypted; supply its password)")
                : (operation + ": " + detail), code, cause);
    }

    // It behaves exactly like writePropertiesFile: same temp name, sync and move fallback.
    // updatePatchState uses it.
    public static void writePropertiesFileAlt(File file, Properties props, String comment) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File temp = new File(file.getParentFile(), HashStringUtils.concat(file.getName(), ".tmp"));
        try (FileOutputStream out = new FileOutputStream(temp)) {
            props.store(out, comment);
            out.getFD().sync();
        }
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Begins a trace section, with the name cut to the 127 characters the platform accepts. */
    public static void beginTraceSection(String sectionName) {
        // A 200-character name is cut to its first 127 characters.
        Trace.beginSection(sectionName.length() > 127 ? sectionName.substring(0, 127) : sectionName);
    }

    public static void writeInProgressResult(File owner, RunningRecord running) throws IOException {
        if (owner == null || !owner.isDirectory()) {
            return;
        }
        Properties props = new Properties();
        props.put("version", "1");
        // The state is fixed to RUNNING, with an empty message and 0 bytes.
        props.put("state", "RUNNING");
        props.put("phase", running.phase.name());
        props.put("message", "");
        // The two slot lists are mapped with ValueMapper(0) and ValueMapper(1).
        props.put("slots", CollectionsKt.joinToString((Iterable) running.slots, ",", "", "", -1, "...", new ValueMapper(0)));
        props.put("bytes", "0");
        // The timestamp and install.updatedAt both take running.updatedAt. No finishedAt or
        // durationMs keys are written, so readInstallResult reads 0 for them.
        long stamp = running.updatedAt;
        props.put("timestamp", String.valueOf(stamp));
        props.put("install.id", running.installId);
        props.put("install.startedAt", String.valueOf(running.startedAt));
        props.put("install.updatedAt", String.valueOf(stamp));
        props.put("install.pid", String.valueOf(running.pid));
        props.put("install.phase", running.phase.name());
        props.put("install.percent", String.valueOf(running.percent));
        props.put("install.processedBytes", String.valueOf(running.processedBytes));
        props.put("install.totalBytes", String.valueOf(running.totalBytes));
        props.put("install.file", sanitizeAndTruncate(200, running.file));
        props.put("install.slots", CollectionsKt.joinToString((Iterable) running.slots, ",", "", "", -1, "...", new ValueMapper(1)));
        props.put("install.policy", running.policy);
        props.put("install.selection", running.selection);
        props.put("install.sourceKind", running.sourceKind);
        props.put("install.planCpk", String.valueOf(running.planCpk));
        props.put("install.planBytes", String.valueOf(running.planBytes));
        props.put("install.dpBytes", String.valueOf(running.dpBytes));
        props.put("install.dpEntries", String.valueOf(running.dpEntries));
        writePropertiesFile(new File(owner, "patch-install-result.properties"), props, "PES 2018 patch import in progress");
    }

    /**
     * Throws [NullPointerException] if [value] is null, otherwise does nothing.
     */
    public static void requireNonNull(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException(paramName);
        }
    }

    public static void checkRange(int fromIndex, int toIndex, int size) {
        // Bounds are checked before order: (-1, 3, 10) throws IndexOutOfBoundsException, while (5,
        // 3, 10) throws IllegalArgumentException. (3, 3, 10) is an accepted empty range, and
        // toIndex equal to size is allowed.
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }

        if (fromIndex > toIndex) {
            throw new IllegalArgumentException(HashStringUtils.joinWithInts("fromIndex: ", fromIndex, " > toIndex: ", toIndex));
        }
    }

    /** Removes every installed-state key of this slot kind, keeping the rest. */
    public static void clearSlotProperties(File owner, InstallSlot kind) throws IOException {
        // prefixForKind throws for an unmapped kind before the state file is touched.
        String prefix = prefixForKind(kind);
        // Keys are read leniently through readPatchState, but the removal below rereads the file
        // strictly.
        Set<String> keys = readPatchState(owner).stringPropertyNames();
        ArrayList matching = new ArrayList();
        for (String key : keys) {
            // A key matches only if it starts with the whole prefix, dot included: "edit." matches
            // "edit.name" but not "editor".
            if (StringChecks.startsWith(key, prefix)) {
                matching.add(key);
            }
        }
        Set matches = CollectionsKt.toSet(matching);
        // When nothing matches, no write happens, so the file is neither rewritten nor created.
        if (!matches.isEmpty()) {
            updatePatchState(owner, MapsKt.emptyMap(), matches);
        }
    }

    public static void closeQuietly(Cursor cursor) {
        // Null is accepted. RuntimeExceptions from close propagate, and only checked exceptions
        // are swallowed.
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    public static String formatScaled(long adjusted, double divisor, int digits, String suffix) {
        String pattern = HashStringUtils.joinWithInt("%.", digits, "f %s");
        // Locale.US keeps the decimal point a dot, and digits sets the number of decimals.
        return String.format(Locale.US, pattern, Arrays.copyOf(new Object[]{Double.valueOf(adjusted / divisor), suffix}, 2));
    }

    public static String formatBytes(long bytes) {
        long j = MathUtil.valueOrDefault(bytes, 0L);
        // Values under 1024 print as plain bytes. KiB and MiB use one decimal, GiB and TiB two.
        // 1536 gives "1.5 KiB", and 1023 gives "1023 B". 1048575 is still under the MiB threshold,
        // so it rounds to "1024.0 KiB".
        return j < 1024 ? j + " B" : j < 1048576 ? formatScaled(j, 1024.0d, 1, "KiB") :
                j < 1073741824 ? formatScaled(j, 1048576.0d, 1, "MiB") :
                j < 1099511627776L ? formatScaled(j, 1073741824.0d, 2, "GiB") :
                        formatScaled(j, 1099511627776.0d, 2, "TiB");
    }

    /**
     * Collects the parts of the selected archive from its folder and opens them.
     */
    public static ArchiveRequest openArchive(Context context, File file, String displayName, String passWord) throws ArchiveException
    {
        boolean isFile = file.isFile();
        ArchiveErrorCode unsupported = ArchiveErrorCode.UNSUPPORTED_ARCHIVE;
        if (!isFile)
            throw new ArchiveException(HashStringUtils.concatStrings("not an archive: ", file.getPath()), unsupported, null);
        String name = file.getName();
        // Every pattern check below uses the name lowercased with the US locale, while the
        // messages show the original name.
        String type = HashStringUtils.toLowerCaseWithLocale(Locale.US, "US", name, Locale.US, "toLowerCase(...)");
        File dir = file.getParentFile();
        List siblings;
        if (dir == null) {
            // A file without a parent folder cannot have siblings, so it is opened alone.
            siblings = MathUtil.singleton(file);
        } else {
            // Names such as "x.7z.001" are refused with advice to join the parts first.
            if (Pattern.compile(".*\\.7z\\.\\d{3}$").matcher(type).matches())
                throw new ArchiveException(
                        name.concat(" is a multi-volume 7z; this importer accepts a single .7z archive. Join the parts first or extract the patch to a folder."),
                        unsupported, null);
            // Any other name ending in three digits, such as "x.001", is refused too: a name that
            // ends in digits can never end in ".7z".
            boolean numbered = Pattern.compile(".*\\.\\d{3}$").matcher(type).matches();
            if (numbered && !StringChecks.endsWith(type, ".7z", false))
                throw new ArchiveException(
                        name.concat(" looks like a numbered volume; select the folder with all parts or a complete archive"),
                        unsupported, null);

            Regex partRarPattern = ArchiveFiles.partRarPattern;
            MatchResult partMatch = partRarPattern.matchEntire(type);
            ArchiveErrorCode missingPart = ArchiveErrorCode.MISSING_PART;
            // Group 1 of partRarPattern plus ".part" forms the shared prefix. A sibling is
            // collected when it is a file, starts with that prefix and fully matches the pattern.
            if (partMatch != null) {
                // new-style volumes: every sibling sharing the ".part" prefix
                String partPrefix = partMatch.getGroupValues().get(1) + ".part";
                File[] files = dir.listFiles();
                if (files == null)
                    files = new File[0];
                ArrayList found = new ArrayList();
                for (File sibling : files) {
                    if (sibling.isFile()
                            && StringChecks.startsWith(HashStringUtils.toLowerCaseWithLocale(Locale.US, "US", sibling.getName(), Locale.US, "toLowerCase(...)"), partPrefix)
                            && partRarPattern.matches(sibling.getName().toLowerCase(Locale.US)))
                        found.add(sibling);
                }
                // Matches are sorted with SortComparator(19). An empty result falls back to the
                // picked file alone.
                siblings = CollectionsKt.sortedWith(found, new SortComparator(19));
                if (siblings.isEmpty()) {
                    siblings = MathUtil.singleton(file);
                } else {
                    ArrayList partNumbers = new ArrayList(CollectionsKt.collectionSizeOrDefault(siblings, 10));
                    for (Object part : siblings)
                        partNumbers.add(Integer.valueOf(ArchiveFiles.parsePartNumber(((File) part).getName())));
                    // Part numbers come from parsePartNumber. The first must be 1, and position i
                    // must hold i: parts 1, 2 and 4 fail with "missing part 3". A null number also
                    // fails.
                    if (partNumbers.isEmpty() || ((Number) CollectionsKt.first(partNumbers)).intValue() != 1)
                        throw new ArchiveException("multi-part archive is missing part 1", missingPart, null);
                    // the parts must be numbered 1..n without gaps
                    int size = partNumbers.size();
                    int i = 0;
                    while (i < size) {
                        Integer number = (Integer) partNumbers.get(i);
                        i++;
                        if (number == null || number.intValue() != i)
                            throw new ArchiveException("multi-part archive is missing part " + i, missingPart, null);
                    }
                }
            } else if (StringChecks.endsWith(type, ".rar", false)) {
                // old-style volumes beside the .rar: stem.r00, stem.r01, ...
                String baseType = StringUtils.stripExtension(type);
                File[] files = dir.listFiles();
                if (files == null)
                    files = new File[0];
                ArrayList found = new ArrayList();
                for (File sibling : files) {
                    if (sibling.isFile()) {
                        String lowerName = HashStringUtils.toLowerCaseWithLocale(Locale.US, "US", sibling.getName(), Locale.US, "toLowerCase(...)");
                        Pattern volumePattern = Pattern.compile("^" + Pattern.quote(baseType) + "\\.r\\d\\d$");
                        if (volumePattern.matcher(lowerName).matches())
                            found.add(sibling);
                    }
                }
                List volumes = CollectionsKt.sortedWith(found, new SortComparator(20));
                siblings = CollectionsKt.plus(MathUtil.singleton(file), (Iterable) volumes);
            } else if (ArchiveFiles.rNnPattern.matches(type)) {
                // an old-style volume was picked; the .rar beside it comes first
                String rarType = StringUtils.stripExtensionOr(name, name).concat(".rar");
                File first = new File(dir, rarType);
                if (!first.isFile())
                    throw new ArchiveException(name + " is part of an old-style multi-part RAR, but " + rarType
                            + " is missing; choose the folder containing every part", missingPart, null);
                String rarStem = StringUtils.stripExtension(rarType.toLowerCase(Locale.US));
                File[] filesInSrcFolder = dir.listFiles();
                if (filesInSrcFolder == null)
                    filesInSrcFolder = new File[0];
                ArrayList found = new ArrayList();
                for (File siblingFile : filesInSrcFolder) {
                    if (siblingFile.isFile()) {
                        String lowerName = HashStringUtils.toLowerCaseWithLocale(Locale.US, "US", siblingFile.getName(), Locale.US, "toLowerCase(...)");
                        Pattern volumePattern = Pattern.compile("^" + Pattern.quote(rarStem) + "\\.r\\d\\d$");
                        if (volumePattern.matcher(lowerName).matches())
                            found.add(siblingFile);
                    }
                }
                List volumes = CollectionsKt.sortedWith(found, new SortComparator(21));
                siblings = CollectionsKt.plus(MathUtil.singleton(first), (Iterable) volumes);
            } else {
                // A ZIP is refused when any sibling named stem.zNN exists. Otherwise the ZIP, or a
                // file of any other type, goes on alone, and openArchiveParts decides whether it
                // is an archive.
                if (StringChecks.endsWith(type, ".zip", false)) {
                    String baseType = StringUtils.stripExtension(type);
                    File[] files = dir.listFiles();
                    if (files == null)
                        files = new File[0];
                    for (File sibling : files) {
                        if (sibling.isFile()) {
                            String lowerName = HashStringUtils.toLowerCaseWithLocale(Locale.US, "US", sibling.getName(), Locale.US, "toLowerCase(...)");
                            Pattern volumePattern = Pattern.compile("^" + Pattern.quote(baseType) + "\\.z\\d\\d$");
                            if (volumePattern.matcher(lowerName).matches())
                                throw new ArchiveException(name.concat(" has split ZIP volumes; this importer accepts a single ZIP/ZIP64"),
                                        unsupported, null);
                        }
                    }
                }
                siblings = MathUtil.singleton(file);
            }
        }

        // The file name serves as the display name when none is given.
        if(displayName == null)
            displayName = file.getName();

        return openArchiveParts(context, siblings, displayName, passWord);
    }

    public static ArchiveRequest openArchiveParts(Context context, List files, String displayName, String passWord) throws ArchiveException
    {
        // An empty list is reported as MISSING_PART.
        if (files.isEmpty())
            throw new ArchiveException("no archive files", ArchiveErrorCode.MISSING_PART, null);

        // Every part must be a readable regular file before anything else is checked.
        for (File file : (List<File>) files)
            if (!file.isFile() || !file.canRead())
                throw new ArchiveException(HashStringUtils.concatStrings("cannot read archive part ", file.getPath()), ArchiveErrorCode.IO, null);

        ArrayList allNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(files, 10));
        for (Object file : files)
            allNames.add(((File) file).getName());

        // findArchiveParts works only on the names: it returns the ordered canonical part names,
        // or null when they do not form an archive.
        ArrayList candidateParts = ArchiveFiles.findArchiveParts(allNames);
        ArchiveErrorCode unsupported = ArchiveErrorCode.UNSUPPORTED_ARCHIVE;
        if (candidateParts == null)
            throw new ArchiveException("not an archive: ".concat(displayName), unsupported, null);

        // resolve each canonical part by basename and reject ambiguous duplicates
        LinkedHashMap readablePartsByName = new LinkedHashMap();
        // Files are grouped by basename in input order, so two files with the same name in
        // different folders share one list of two.
        for (Object file : files)
        {
            String name = ((File) file).getName();
            Object partsWithMatchingName = readablePartsByName.get(name);
            if (partsWithMatchingName == null)
            {
                partsWithMatchingName = new ArrayList();
                readablePartsByName.put(name, partsWithMatchingName);
            }
            ((List) partsWithMatchingName).add(file);
        }

        ArrayList readables = new ArrayList(CollectionsKt.collectionSizeOrDefault(candidateParts, 10));
        for (Object partName : candidateParts)
        {
            List matchingNames = CollectionsKt.emptyList();
            List partsWithMatchingName = (List) readablePartsByName.get(partName);
            if (partsWithMatchingName != null)
                matchingNames = partsWithMatchingName;
            // Each canonical name must resolve to exactly one file. A name with no file at all is
            // also reported as ambiguous.
            if (matchingNames.size() != 1)
                throw new ArchiveException(HashStringUtils.concatStrings("ambiguous archive part ", (String) partName),
                        unsupported, null);
            readables.add((File) matchingNames.get(0));
        }

        // The format is detected from the first resolved part's name only.
        ArchiveFormat format = ArchiveFiles.detectArchiveType(((File) readables.get(0)).getName());

        ArrayList absolutePaths = new ArrayList(CollectionsKt.collectionSizeOrDefault(readables, 10));
        for (File file : (ArrayList<File>) readables)
            absolutePaths.add(file.getAbsolutePath());

        // Absolute paths are kept in the resolved part order.
        NameListSource names = new NameListSource(absolutePaths);

        long totalSize = 0;

        for (File file : (ArrayList<File>) readables)
            totalSize += file.length();

        // The request carries the summed length and the number of parts.
        return new ArchiveRequest(context, names, displayName, format, totalSize, readables.size(), passWord, CollectionsKt.emptyList());
    }

    public static float EdgeEffectGetDistance(EdgeEffect effect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return effect.getDistance();
        }
        // Below API 31 there is no distance to query, so 0 is reported.
        return 0;
    }

    public static boolean isTraceEnabled() {
        if (Build.VERSION.SDK_INT >= 29) {
            return Trace.isEnabled();
        }
        boolean enabled;
        try {
            // The reflective lookup runs only while the cached method is null.
            if (isTagEnabledMethod == null) {
                Field field = Trace.class.getField("TRACE_TAG_APP");
                traceTagApp = field.getLong(null);
                Method method = Trace.class.getMethod("isTagEnabled", long.class);
                isTagEnabledMethod = method;
            }
            enabled = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            // An InvocationTargetException means isTagEnabled itself threw: a runtime cause is
            // rethrown unwrapped, and any other cause is wrapped. Other reflection failures are
            // logged at verbose level and reported as false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            enabled = false;
        }
        return enabled;
    }

    /** Measures the game, save, backup, cache and log folders and the free space beside the game. */
    public static StorageFacts collectInstallStatus(Context context) {
        String status = null;
        // A null context yields null, so no StorageFacts is returned without a base folder.
        if(context == null)
            return null;

        File base = GameSupport.cachedGameFolder;
        // Without a cached folder, the configured game directory must be a directory containing
        // default.xex, and base becomes its parent. If it has no parent, the parent of the saves
        // folder is used instead.
        if(base == null) {
            GameSettings gameSettings = new GameSettings(context);
            String gameDir = gameSettings.getGameDirectory();

            if(gameDir.length() != 0) {
                File gameDirFile = new File(gameDir);
                if (gameDirFile.isDirectory() && new File(gameDirFile, "default.xex").isFile()) {
                    base = gameDirFile.getParentFile();
                    if (base == null)
                        base = SaveBackups.getSavesDir(context, gameSettings).getParentFile();
                }
            }
        }

        // Without a base folder nothing is measured.
        if(base == null)
            return null;

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("pes17", 0);
        Checks.checkExpression(prefs, "getSharedPreferences(...)");

        File androidDataExtDir = context.getExternalFilesDir(null);
        // Internal files serve as the fallback when external files are unavailable.
        if (androidDataExtDir == null)
            androidDataExtDir = context.getFilesDir();

        // The three cache paths are summed by measureTotal, and absent ones count as EMPTY.
        List shaderCacheFiles = CollectionsKt.listOf(new File[]{
                new File(androidDataExtDir, "shader_cache.bin"),
                new File(context.getFilesDir(), "shader_cache.bin"),
                new File(context.getFilesDir(), "pipeline.cache")});

        Iterable logNames = CollectionsKt.listOf(new String[]{
                "game.log", "game.log.1", "launcher.log", "launcher.log.1",
                "last-crash-game.txt", "last-crash-launcher.txt",
                "events-launcher.txt", "events-launcher.txt.1",
                "events-game.txt", "events-game.txt.1", "crash-history"});

        ArrayList logFiles = new ArrayList(CollectionsKt.collectionSizeOrDefault(logNames, 10));
        for (Object logName : logNames)
            logFiles.add(new File(context.getFilesDir(), (String) logName));

        // The measured game folder comes from the "gameDirectory" preference, which may differ
        // from the folder used to find base. An empty preference gives a relative File("").
        String gameDirectoryPref = prefs.getString("gameDirectory", "");
        File gameFolder = new File(gameDirectoryPref != null ? gameDirectoryPref : "");
        File backupsDir = SaveBackups.getBackupDir(context);

        File capturesDir = new File(androidDataExtDir, "captures");

        // The time is taken before measuring, so it marks the start of the collection.
        long recorded = System.currentTimeMillis();

        // Only the first problem found is reported. status stays null when both checks pass.
        if (!base.isDirectory())
            status = "the folder above the game folder is not readable";
        else if (!new File(gameFolder, "default.xex").isFile())
            status = "the game folder has no default.xex";

        // Each measurement tolerates a missing folder and returns EMPTY for it.
        SlotSize gameBytes = measureSize(gameFolder);
        SlotSize dlcBytes = measureSize(new File(base, "dlc"));
        SlotSize savesBytes = measureSize(new File(base, "saves"));
        SlotSize backupsBytes = measureSize(backupsDir);
        SlotSize staleBackupsBytes = measureSize(new File(base, "patch-backups"));
        SlotSize stagingBytes = measureSize(new File(base, "patch-staging"));
        SlotSize shaderCacheBytes = measureTotal(shaderCacheFiles);
        SlotSize logsBytes = measureTotal(logFiles);
        SlotSize capturesBytes = measureSize(capturesDir);

        // a failing space query counts as zero
        Object freeSpaceResult;
        try {
            freeSpaceResult = base.getUsableSpace();
        } catch (Throwable th) {
            freeSpaceResult = ResultKt.createFailure(th);
        }
        Long noFreeSpace = 0L;
        long freeSpace = ((Number) (freeSpaceResult instanceof Result.Failure ? noFreeSpace : freeSpaceResult)).longValue();

        // A failing capacity query also counts as zero.
        Object capacityResult;
        try {
            capacityResult = base.getTotalSpace();
        } catch (Throwable th) {
            capacityResult = ResultKt.createFailure(th);
        }
        Long noCapacity = 0L;
        long totalSpace = ((Number) (capacityResult instanceof Result.Failure ? noCapacity : capacityResult)).longValue();

        return new StorageFacts(base, gameBytes, dlcBytes, savesBytes,
                backupsBytes, staleBackupsBytes, stagingBytes,
                shaderCacheBytes, logsBytes, capturesBytes,
                freeSpace, totalSpace, recorded, status);
    }

    // Subclasses implement these view callbacks. onAttach and onDetach default to no-ops, so only
    // subclasses with attach or detach work override them.
    public abstract void onFocusLost();

    public abstract void setEnabledState(boolean enabled);

    public abstract void setFocused(boolean focused);

    public abstract void setActive(boolean active);

    public abstract void setVisible(boolean visible);

    public void onAttach() {}

    public abstract boolean isReady();

    public abstract void reset();

    public void onDetach() {}

    // wrapTransformation receives the current transformation method and returns the one to use.
    // applyInputFilters does the same for the input filter array.
    public abstract TransformationMethod wrapTransformation(TransformationMethod existing);
    public abstract InputFilter[] applyInputFilters(InputFilter[] source);
}
