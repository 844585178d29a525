/*
 * Builds import-test inputs byte by byte: cpk, dpFileList and saveData make the inner files, stfs
 * wraps them in packages, and patch gathers those into a path-to-bytes map that tests write as a
 * zip, folder, 7z or tar. archive and folder turn a written file or directory into a
 * PatchSourceSpec, and scan opens, scans and closes it.
 */
package app.archive;

import android.content.Context;
import android.net.Uri;
import app.install.InstallSelection;
import app.ui2.GameSupport;
import app.ui2.PatchSourceKind;
import app.ui2.PatchSourceSpec;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;

/**
 * Patch sources built byte by byte: STFS packages (header, volume descriptor, file table, level-0 hash table and data
 * blocks laid out as app.archive.HashLayout documents them) holding CPKs, a DpFileList and saves, and the specs that
 * the importer opens them by.
 */
public final class PatchFixtures {
    private static final long TITLE = 0x4A3007D3L;
    /**
     * Path prefix of every title package in patch; entries outside it, such as readme.txt, end up
     * skipped.
     */
    public static final String DIR = "Content/0000000000000000/4A3007D3/";

    private PatchFixtures() {
    }

    /** One STFS package: package layout (header 0xAD0E, 11 header blocks, one table copy) or save layout (0x971A,
     * 10 header blocks, two table copies). The file table is data block 0; files follow, each in consecutive blocks. */
    public static byte[] stfs(boolean save, long contentType, long titleId, String[] names, byte[][] data) {
        int headerBlocks = save ? 10 : 11;
        int copies = save ? 2 : 1;
        int[] start = new int[names.length];
        int[] blocks = new int[names.length];
        int next = 1;
        for (int i = 0; i < names.length; i++) {
            // An empty file still takes one block; a 5000-byte file takes (5000 + 4095) / 4096 = 2
            // blocks, starting after block 0, which holds the file table.
            blocks[i] = Math.max(1, (data[i].length + 4095) / 4096);
            start[i] = next;
            next += blocks[i];
        }
        int allocated = next;
        // Package layout: (11 + 1) * 4096 = 49152; with one 5000-byte file allocated is 3, so the
        // array is 49152 + 3 * 4096 = 61440 bytes.
        long dataBase = (long) (headerBlocks + copies) * 4096;
        byte[] out = new byte[(int) (dataBase + allocated * 4096L)];
        for (int i = 0; i < names.length; i++) {
            // Entries are 64 bytes inside block 0, so at most 64 names fit; a name takes up to
            // 0x28 bytes before its length byte.
            int entry = (int) dataBase + i * 64;
            byte[] name = names[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(name, 0, out, entry, name.length);
            out[entry + 0x28] = (byte) (name.length | 0x40);
            le24(out, entry + 0x29, blocks[i]);
            le24(out, entry + 0x2F, start[i]);
            out[entry + 0x32] = (byte) 0xFF;
            out[entry + 0x33] = (byte) 0xFF;
            // The size is big-endian while the 24-bit block fields above are little-endian.
            be32(out, entry + 0x34, data[i].length);
            System.arraycopy(data[i], 0, out, (int) (dataBase + start[i] * 4096L), data[i].length);
        }
        int table = headerBlocks * 4096;
        // Runs after every table entry and file is written, because each block's SHA-1 covers its
        // final bytes, block 0 included.
        for (int b = 0; b < allocated; b++) {
            byte[] block = java.util.Arrays.copyOfRange(out, (int) (dataBase + b * 4096L), (int) (dataBase + (b + 1) * 4096L));
            System.arraycopy(sha1(block, 0, 4096), 0, out, table + b * 24, 20);
            out[table + b * 24 + 20] = (byte) 0x80;
            // Each block links to the next and the last gets 0xFFFFFF, so three blocks link 1, 2,
            // 0xFFFFFF.
            int link = b + 1 < allocated ? b + 1 : 0xFFFFFF;
            out[table + b * 24 + 21] = (byte) (link >> 16);
            out[table + b * 24 + 22] = (byte) (link >> 8);
            out[table + b * 24 + 23] = (byte) link;
        }
        System.arraycopy("CON ".getBytes(StandardCharsets.ISO_8859_1), 0, out, 0, 4);
        be32(out, 0x340, save ? 0x971A : 0xAD0E);
        be32(out, 0x344, contentType);
        be32(out, 0x360, titleId);
        out[0x379] = 0x24;
        out[0x37B] = (byte) (save ? 1 : 0);
        out[0x37C] = 1;
        be32(out, 0x395, allocated);
        // Computed last: the hash at 0x32C covers 0x344 to the end of the header blocks, so every
        // field from 0x344 on must already be set, while the magic and the value at 0x340 lie
        // outside it.
        System.arraycopy(sha1(out, 0x344, headerBlocks * 4096 - 0x344), 0, out, 0x32C, 20);
        return out;
    }

    /** A CPK of {@code size} bytes: "CPK " magic, variant 0xFF, then filler from {@code seed}. */
    public static byte[] cpk(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (seed + i * 7);
        }
        // Overwrites the first five filler bytes, so size must be at least 5; for seed 2, byte 5
        // stays 2 + 5 * 7 = 37.
        System.arraycopy("CPK ".getBytes(StandardCharsets.ISO_8859_1), 0, b, 0, 4);
        b[4] = (byte) 0xFF;
        return b;
    }

    /** DpFileList.bin: one 48-byte record a CPK (magic 610, priority, 100, 101, name). */
    public static byte[] dpFileList(String[] names, int[] priorities) {
        // Each name goes at offset 16 of its record, leaving it 32 bytes; two names give a 96-byte
        // list.
        byte[] b = new byte[48 * names.length];
        for (int i = 0; i < names.length; i++) {
            be32(b, i * 48, 610);
            be32(b, i * 48 + 4, priorities[i]);
            be32(b, i * 48 + 8, 100);
            be32(b, i * 48 + 12, 101);
            byte[] name = names[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(name, 0, b, i * 48 + 16, name.length);
        }
        return b;
    }

    /** A save data.bin: the 80-byte header (version 14, players 10502, 401 teams) and {@code payload} bytes. */
    public static byte[] saveData(int payload, int seed) {
        // A payload of 200 gives 280 bytes, the dataBinSize the scan test expects.
        byte[] b = new byte[80 + payload];
        le32(b, 0, 14);
        le32(b, 4, 80);
        le32(b, 8, payload);
        le32(b, 0x0C, 10502);
        le32(b, 0x10, 401);
        le32(b, 0x14, 401);
        for (int i = 80; i < b.length; i++) {
            b[i] = (byte) (seed + i);
        }
        return b;
    }

    private static byte[] cpkPackage(String name, byte[] cpk) {
        return stfs(false, 1, TITLE, new String[]{name}, new byte[][]{cpk});
    }

    public static byte[] savePackage(byte[] dataBin) {
        return stfs(true, 1, TITLE, new String[]{"data.bin", "data.inf"},
                new byte[][]{dataBin, "EDIT DATA".getBytes(StandardCharsets.UTF_8)});
    }

    /** A whole patch: two CPKs (listed with priorities 20 and 10), its DpFileList, an EDIT save and a readme. */
    public static Map<String, byte[]> patch(int seed) {
        // Insertion order is kept, so zip, 7z and tar entries come in the same order each time;
        // the CPK sizes 5000 and 300 sum to the expected 5300.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("readme.txt", "install me".getBytes(StandardCharsets.UTF_8));
        files.put(DIR + "00000002/dt80_low", cpkPackage("dt80_low.cpk", cpk(5000, seed)));
        files.put(DIR + "00000002/dt80_high", cpkPackage("dt80_high.cpk", cpk(300, seed + 1)));
        files.put(DIR + "00000002/dplist", cpkPackage("DpFileList.bin",
                dpFileList(new String[]{"dt80_high.cpk", "dt80_low.cpk"}, new int[]{20, 10})));
        files.put(DIR + "00000001/EDIT00000000", savePackage(saveData(200, seed)));
        return files;
    }

    public static PatchSourceSpec archive(File file) {
        // ARCHIVE specs carry the file Uri in the third argument, TREE specs (folder below) the
        // directory Uri in the fourth.
        return new PatchSourceSpec(PatchSourceKind.ARCHIVE, null, Uri.fromFile(file), null, file.getName(), null);
    }

    public static PatchSourceSpec folder(File dir) {
        return new PatchSourceSpec(PatchSourceKind.TREE, null, null, Uri.fromFile(dir), dir.getName(), null);
    }

    /** The steps of PatchScanTask: open the spec, scan it, close the source. */
    public static PatchPlan scan(PatchSourceSpec spec) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArchiveSource source = spec.open(context);
        // The source is closed in finally, so a scan that throws a PatchException still releases
        // it.
        try {
            return GameSupport.scanPatch(source, GameSupport.installedSize(new InstallSelection(true, true, true), context));
        } finally {
            source.close();
        }
    }

    private static byte[] sha1(byte[] b, int off, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(b, off, len);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes a long so unsigned 32-bit values fit; the byte casts keep the low 8 bits, so 0xAD0E
     * becomes 00 00 AD 0E.
     */
    private static void be32(byte[] b, int at, long v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    private static void le32(byte[] b, int at, long v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void le24(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
    }
}
