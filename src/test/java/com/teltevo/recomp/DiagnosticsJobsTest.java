package com.teltevo.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.ui2.Diagnostics;
import app.ui2.GameSettings;
import app.ui2.LogRedactor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J13: the diagnostics report, built, redacted, zipped, shared and saved to Downloads. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobsTest {

    /** MediaStore's Downloads collection as the device has it: rows that are inserted, written, then made visible. */
    public static class Downloads extends ContentProvider {
        public final List<ContentValues> rows = new ArrayList<>();
        public final Map<Long, File> files = new HashMap<>();
        private File folder;

        public static Downloads install() {
            return Robolectric.setupContentProvider(Downloads.class, "media");
        }

        @Override
        public boolean onCreate() {
            try {
                folder = Files.createTempDirectory("downloads").toFile();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            File file = new File(folder, String.valueOf(rows.size()));
            files.put((long) rows.size(), file);
            // The row's file is written as a stream: Robolectric's file descriptors can't close on this JDK.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new java.io.FileOutputStream(file);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            rows.set((int) ContentUris.parseId(uri) - 1, null);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Map<String, String> unzip(InputStream stream) throws Exception {
        Map<String, String> out = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(stream)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                out.put(e.getName(), bytes.toString(StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static SettingsActivity settings() {
        TestHost.prepare();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class);
        ReflectionHelpers.setField(c.get().getBaseContext(), "mContextType", 2);
        SettingsActivity a = c.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void exportBuildsARedactedZipThatIsSharedAndSavedToDownloads() throws Exception {
        Downloads downloads = Downloads.install();
        SettingsActivity a = settings();
        String appPath = "/data/user/0/" + a.getPackageName() + "/files/shader_cache.bin";
        Files.write(new File(a.getFilesDir(), "game.log").toPath(), ("===== new run\nopened " + appPath
                + "\npeer 8.8.4.4 lan 192.168.1.20 mac aa:bb:cc:dd:ee:ff\nsave u:0123456789abcdef ok\n")
                .getBytes(StandardCharsets.UTF_8));

        a.findViewById(R.id.export_diagnostics).performClick();
        assertFalse(a.findViewById(R.id.export_diagnostics).isEnabled());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(a.findViewById(R.id.export_diagnostics).isEnabled());

        File[] zips = new File(a.getExternalFilesDir(null), "diagnostics").listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, zips.length);
        File zip = zips[0];
        assertTrue(zip.getName(), zip.getName().matches("pes2018-diagnostics-.+-\\d{8}-\\d{6}-.+\\.zip"));
        assertTrue(((TextView) result.findViewById(android.R.id.message)).getText().toString().contains(zip.getAbsolutePath()));
        Map<String, String> content = unzip(new FileInputStream(zip));
        assertTrue(content.keySet().toString(), content.containsKey("report.txt"));
        assertTrue(content.containsKey("manifest.json"));
        String log = content.get("logs/game.log");
        assertTrue(log, log.contains("opened <app>/files/shader_cache.bin"));
        assertTrue(log, log.contains("lan 192.168.x.x"));
        assertTrue(log, log.contains("u:<id>"));
        for (String secret : new String[] {appPath, "8.8.4.4", "192.168.1.20", "aa:bb:cc:dd:ee:ff", "0123456789abcdef"}) {
            for (Map.Entry<String, String> e : content.entrySet()) {
                assertFalse(e.getKey() + " holds " + secret, e.getValue().contains(secret));
            }
        }

        // Share: a chooser around ACTION_SEND of the zip through the FileProvider.
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(a.getPackageName() + ".diagnostics", shared.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(zip.getName(), shared.getLastPathSegment());

        // Save: a Downloads row under Download/PES18, written, then no longer pending.
        int toasts = ShadowToast.shownToastCount();
        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(a.getString(R.string.captures_saved_to, "Download/PES18/" + zip.getName()),
                ShadowToast.getTextOfLatestToast());
        ContentValues row = downloads.rows.get(0);
        assertEquals(zip.getName(), row.getAsString("_display_name"));
        assertEquals("Download/PES18", row.getAsString("relative_path"));
        assertEquals(0, (int) row.getAsInteger("is_pending"));
        assertEquals(zip.length(), downloads.files.get(1L).length());
    }

    @Test
    public void secondExportWhileOneRunsIsRefused() throws Exception {
        SettingsActivity a = settings();
        Diagnostics.running.set(true);
        try {
            a.findViewById(R.id.export_diagnostics).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.contains(a.getString(R.string.diagnostics_busy)));
            assertTrue(a.findViewById(R.id.export_diagnostics).isEnabled());
            assertFalse(new File(a.getExternalFilesDir(null), "diagnostics").exists()
                    && new File(a.getExternalFilesDir(null), "diagnostics").list().length > 0);
        } finally {
            Diagnostics.running.set(false);
        }
    }

    @Test
    public void redactorHidesPathsIdsNamesAndAddresses() {
        TestHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        String home = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        new GameSettings(app).setGameDirectory(home + "/Games/PES");
        String pkg = app.getPackageName();
        String[][] cases = {
            {"/storage/emulated/0/Android/data/" + pkg + "/files/x", "<app>/files/x"},
            {"open /storage " + home + "/Games/PES/default.xex and " + home + "/other", "open /storage <game>/default.xex and <home>/other"},
            {"no path here " + home + "/x", "no path here " + home + "/x"},
            {"file mpdata_0123456789ABCDEF.bin", "file mpdata_<id>.bin"},
            {"signin as player_one, ok", "signin as \"<name>\", ok"},
            {"playing as striker", "playing as striker"},
            {"sent \"connect 1.2.3.4:5000\"", "sent \"connect <removed>\""},
            {"mac 01-23-45-67-89-ab and hash 0123456789abcdef0123", "mac <address> and hash 0123456789abcdef0123"},
            {"v6 fe80::1ff:fe23:4567:890a at 12:34:56.789", "v6 <address> at 12:34:56.789"},
            {"hosts 10.1.2.3 172.20.1.1 172.40.1.1 169.254.9.9", "hosts 10.x.x.x 172.20.x.x <address> 169.254.x.x"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], LogRedactor.redact(app, c[0]));
        }
        assertEquals("", LogRedactor.redact(app, ""));
    }
}
