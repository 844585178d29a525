/*
 * Robolectric tests that write PatchFixtures data as a zip, folder, 7z or tar, run
 * PatchFixtures.scan on it and check either the whole PatchPlan through assertPlan or the failure
 * kind through failure. setUp clears GameSupport's static context and cached game folder before
 * each test, and every source lives in a TemporaryFolder.
 */
package app.archive;

import static app.archive.PatchFixtures.archive;
import static app.archive.PatchFixtures.folder;
import static app.archive.PatchFixtures.scan;
import static com.teltevo.recomp.TestHost.write;
import static com.teltevo.recomp.TestHost.writeFolder;
import static com.teltevo.recomp.TestHost.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.ui2.GameSupport;
import app.ui2.PatchSourceKind;
import app.ui2.PatchSourceSpec;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A patch source (zip, folder, 7z, tar) opened as PatchScanTask opens it and scanned by GameSupport.scanPatch. */
@RunWith(RobolectricTestRunner.class)
public class PatchScanTest {
    /**
     * Deleted after each test; newFolder fails on a name already used, which is why the
     * damaged-package loop numbers its folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        GameSupport.appContext = RuntimeEnvironment.getApplication();
        // Starting each test without a cached game folder keeps one test's lookup from carrying
        // into the next.
        GameSupport.cachedGameFolder = null;
    }

    /** The scan's PatchException kind, or the ArchiveErrorCode when opening the source already fails. */
    private static Object failure(PatchSourceSpec spec) throws Exception {
        // Opening errors surface as ArchiveException and scan errors as PatchException; both
        // expose failure, so returning Object lets callers compare an ArchiveErrorCode or a
        // FailureKind alike.
        try {
            scan(spec);
        } catch (PatchException e) {
            return e.failure;
        } catch (ArchiveException e) {
            return e.failure;
        }
        fail("scan of " + spec + " did not fail");
        return null;
    }

    private static void assertPlan(PatchPlan plan, ArchiveFormat kind) {
        assertEquals(kind, plan.sourceKind);
        assertEquals("Patch 2018", plan.name);
        List<String> order = new ArrayList<>();
        for (Object cpk : plan.cpks) {
            order.add(((PlannedCpk) cpk).innerName + "@" + ((PlannedCpk) cpk).priority);
        }
        // ascending priority, as the first commit's sort keys have it (a CPK without one goes last)
        assertEquals(List.of("dt80_low.cpk@10", "dt80_high.cpk@20"), order);
        // The two CPKs of PatchFixtures.patch are 5000 and 300 bytes.
        assertEquals(5300L, plan.cpkBytes);
        assertEquals(2, plan.dpFileList.entries.size());
        assertEquals(1, plan.saves.size());
        PlannedSave save = (PlannedSave) plan.saves.get(0);
        assertEquals(DirectoryKind.EDIT, save.slot);
        // An 80-byte save header plus 200 payload bytes.
        assertEquals(280L, save.dataBinSize);
        assertEquals(1, plan.skipped.size());
        // readme.txt lies at the root, outside DIR, so it is the one skipped item.
        assertEquals("readme.txt", ((SkippedItem) plan.skipped.get(0)).path);
        assertEquals("outside 4A3007D3", ((SkippedItem) plan.skipped.get(0)).reason);
        assertTrue(plan.warnings.toString(), plan.warnings.isEmpty());
    }

    @Test
    public void zipAndFolderSourcesScanToOnePlan() throws Exception {
        Map<String, byte[]> files = PatchFixtures.patch(1);
        // The zip and the folder both carry the name Patch 2018, which assertPlan expects as the
        // plan name.
        assertPlan(scan(archive(write(new File(tmp.getRoot(), "Patch 2018.zip"), zip(files)))),
                ArchiveFormat.ZIP);
        assertPlan(scan(folder(writeFolder(tmp.newFolder("Patch 2018"), files))), ArchiveFormat.FOLDER);
    }

    @Test
    public void sevenZipIsReadAndTarIsRefused() throws Exception {
        Map<String, byte[]> files = PatchFixtures.patch(2);
        File sevenZ = new File(tmp.getRoot(), "Patch 2018.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                SevenZArchiveEntry entry = out.createArchiveEntry(tmp.getRoot(), e.getKey());
                // createArchiveEntry takes the directory flag from the File passed, here the
                // temporary root, so it is cleared for each entry.
                entry.setDirectory(false);
                entry.setSize(e.getValue().length);
                out.putArchiveEntry(entry);
                out.write(e.getValue());
                out.closeArchiveEntry();
            }
        }
        assertPlan(scan(archive(sevenZ)), ArchiveFormat.SEVEN_ZIP);
        // The tar goes through a PATH spec holding its path string rather than a Uri.
        File tar = new File(tmp.getRoot(), "Patch 2018.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(tar.toPath()))) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                // The size must be set before putArchiveEntry because the tar header records it.
                TarArchiveEntry entry = new TarArchiveEntry(e.getKey());
                entry.setSize(e.getValue().length);
                out.putArchiveEntry(entry);
                out.write(e.getValue());
                out.closeArchiveEntry();
            }
        }
        // the importer takes zip, rar and 7z only: a tar is refused before libarchive sees it
        assertEquals(ArchiveErrorCode.UNSUPPORTED_ARCHIVE,
                failure(new PatchSourceSpec(PatchSourceKind.PATH, tar.getPath(), null, null, "Patch 2018", null)));
    }

    @Test
    public void unreadableArchivesFailAsTheSourceError() throws Exception {
        // libarchive cannot read it: an I/O failure of the source
        File junk = write(new File(tmp.getRoot(), "patch.rar"), "this is no archive at all");
        assertEquals(FailureKind.IO, failure(archive(junk)));
        // an encrypted zip entry asks for the password
        File zip = write(new File(tmp.getRoot(), "locked.zip"), zip(PatchFixtures.patch(3)));
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Sets bit 0 of the general purpose flag, the zip encryption bit, at offset 6 of each
        // local header (PK 3 4) and offset 8 of each central header (PK 1 2); the bound keeps
        // index i + 8 inside the array, and the data stays unencrypted.
        for (int i = 0; i + 8 < bytes.length; i++) {
            if (bytes[i] == 'P' && bytes[i + 1] == 'K' && bytes[i + 2] == 3 && bytes[i + 3] == 4) {
                bytes[i + 6] |= 1;
            } else if (bytes[i] == 'P' && bytes[i + 1] == 'K' && bytes[i + 2] == 1 && bytes[i + 3] == 2) {
                bytes[i + 8] |= 1;
            }
        }
        Files.write(zip.toPath(), bytes);
        assertEquals(FailureKind.PASSWORD, failure(archive(zip)));
        // one part of a multi-part set is refused before it is read
        File part = write(new File(tmp.getRoot(), "patch.7z.001"), new byte[64]);
        assertEquals(ArchiveErrorCode.UNSUPPORTED_ARCHIVE, failure(archive(part)));
    }

    @Test
    public void sourcesWithoutAUsablePatchAreRejected() throws Exception {
        Map<String, byte[]> files = PatchFixtures.patch(4);
        // nothing under the title
        File plain = new File(tmp.getRoot(), "notes.zip");
        // Only readme.txt, with no path under DIR, so the title is never found.
        write(plain, zip(Map.of("readme.txt", files.get("readme.txt"))));
        assertEquals(FailureKind.WRONG_TITLE, failure(archive(plain)));
        // one CPK and no list
        File single = tmp.newFolder("single");
        // dt80_low alone, with no dplist package beside it.
        writeFolder(single, Map.of(PatchFixtures.DIR + "00000002/dt80_low",
                files.get(PatchFixtures.DIR + "00000002/dt80_low")));
        assertEquals(FailureKind.SINGLE_CPK_WITHOUT_LIST, failure(folder(single)));
        // the list names a CPK the source lacks
        File missing = writeFolder(tmp.newFolder("missing"), files);
        // The list still names dt80_high.cpk, whose package is now gone.
        new File(missing, PatchFixtures.DIR + "00000002/dt80_high").delete();
        assertEquals(FailureKind.MISSING_LISTED_CPK, failure(folder(missing)));
        // two different EDIT saves
        File twoSaves = writeFolder(tmp.newFolder("twoSaves"), files);
        // A second EDIT save in another folder with payload 100 and seed 9, so its data.bin is 180
        // bytes against the first one's 280.
        writeFolder(twoSaves, Map.of(PatchFixtures.DIR + "00000003/EDIT00000000",
                PatchFixtures.savePackage(PatchFixtures.saveData(100, 9))));
        assertEquals(FailureKind.CONFLICTING_SAVES, failure(folder(twoSaves)));
        // a CPK package of another title inside the title folder
        File otherTitle = writeFolder(tmp.newFolder("otherTitle"), files);
        // Replaces dt80_low in place: its path still lies under DIR, and only the title id written
        // at 0x360 differs.
        writeFolder(otherTitle, Map.of(PatchFixtures.DIR + "00000002/dt80_low",
                PatchFixtures.stfs(false, 1, 0x12345678L, new String[]{"dt80_low.cpk"},
                        new byte[][]{PatchFixtures.cpk(5000, 4)})));
        assertEquals(FailureKind.WRONG_TITLE, failure(folder(otherTitle)));
    }

    @Test
    public void damagedStfsPackagesAreReportedByKind() throws Exception {
        String entry = PatchFixtures.DIR + "00000002/dt80_low";
        byte[] good = PatchFixtures.patch(5).get(entry);
        // a data byte changed after hashing: block SHA-1 mismatch
        byte[] flipped = good.clone();
        // 11 header blocks plus one table copy reach data block 0, the file table; one block more
        // is dt80_low.cpk's first data block, so byte 100 there changes after its SHA-1 was
        // stored.
        flipped[(11 + 1 + 1) * 4096 + 100] ^= 1;
        // a header size no layout has
        byte[] layout = good.clone();
        // 0x342 is the third byte of the big-endian value at 0x340, so 0xAD0E reads as 0x120E; it
        // lies before the hashed range that starts at 0x344, so the header hash still matches.
        layout[0x342] = 0x12;
        // a header byte changed after the header hash
        byte[] header = good.clone();
        // 0x412 lies inside the range hashed into 0x32C.
        header[0x412] ^= 1;
        // the CPK's data blocks cut off (the scan reads the head of the first one)
        byte[] truncated = java.util.Arrays.copyOf(good, good.length - 2 * 4096);
        Object[][] cases = {{flipped, FailureKind.CORRUPT}, {layout, FailureKind.UNKNOWN_STFS_HEADER},
                {header, FailureKind.CORRUPT}, {truncated, FailureKind.TRUNCATED_CON}};
        int n = 0;
        for (Object[] c : cases) {
            // Each case starts from a fresh patch, so only the one overwritten entry is damaged; n
            // is raised in the folder name, so messages count cases from 1.
            File dir = writeFolder(tmp.newFolder("bad" + n++), PatchFixtures.patch(5));
            Files.write(new File(dir, entry).toPath(), (byte[]) c[0]);
            try {
                scan(folder(dir));
                fail("damaged package " + n + " was accepted");
            } catch (PatchException e) {
                assertEquals("case " + n + ": " + e.getMessage(), c[1], e.failure);
                // The message must begin with the failing entry's path.
                assertTrue(e.getMessage(), e.getMessage().startsWith(entry + ": "));
            }
        }
    }
}
