/*
 * Exercises the diagnostics export from the settings screen: the background job, the zip it writes
 * under the external files directory, log redaction inside that zip, and the share and
 * save-to-Downloads actions in the result dialog. A second test sets the shared running flag by
 * hand to show that an export requested while one runs is refused with a message. A third test
 * feeds LogRedactor fixed inputs and compares each output exactly. Export results arrive
 * asynchronously, so each step waits for its dialog or toast before reading anything.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.message;
import static com.teltevo.recomp.TestHost.unzip;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import app.ui2.Diagnostics;
import app.ui2.GameSettings;
import app.ui2.LogRedactor;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The diagnostics report, built, redacted, zipped, shared and saved to Downloads. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobsTest {

    /**
     * The host must be prepared before the settings screen starts.
     */
    private static SettingsActivity settings() {
        TestHost.prepare();
        return TestHost.start(SettingsActivity.class, null);
    }

    @Test
    public void exportBuildsARedactedZipThatIsSharedAndSavedToDownloads() throws Exception {
        TestHost.Downloads downloads = TestHost.Downloads.install();
        SettingsActivity a = settings();
        String appPath = "/data/user/0/" + a.getPackageName() + "/files/shader_cache.bin";
        // The seeded log holds an app data path, a public and a private address, a MAC address and
        // a hex id. None of these may survive anywhere in the zip.
        write(new File(a.getFilesDir(), "game.log"), "===== new run\nopened " + appPath
                + "\npeer 8.8.4.4 lan 192.168.1.20 mac aa:bb:cc:dd:ee:ff\nsave u:0123456789abcdef ok\n");

        a.findViewById(R.id.export_diagnostics).performClick();
        // The button is disabled while the job runs, and enabled again once the result dialog
        // shows.
        assertFalse(a.findViewById(R.id.export_diagnostics).isEnabled());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(a.findViewById(R.id.export_diagnostics).isEnabled());

        File[] zips = new File(a.getExternalFilesDir(null), "diagnostics").listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, zips.length);
        File zip = zips[0];
        // The name is a fixed prefix, some text, an 8-digit and a 6-digit group, more text, then
        // .zip.
        assertTrue(zip.getName(), zip.getName().matches("pes2018-diagnostics-.+-\\d{8}-\\d{6}-.+\\.zip"));
        // The result dialog tells the user the zip's full path.
        assertTrue(message(result).contains(zip.getAbsolutePath()));
        Map<String, String> content = unzip(new FileInputStream(zip));
        assertTrue(content.keySet().toString(), content.containsKey("report.txt"));
        assertTrue(content.containsKey("manifest.json"));
        // The game log is copied under logs/ with the replacements applied: the app path becomes
        // <app>, the private address keeps its first two octets, and the id becomes <id>.
        String log = content.get("logs/game.log");
        assertTrue(log, log.contains("opened <app>/files/shader_cache.bin"));
        assertTrue(log, log.contains("lan 192.168.x.x"));
        assertTrue(log, log.contains("u:<id>"));
        // Every entry is searched for every secret, not just the log, so the report and manifest
        // are covered too.
        for (String secret : new String[] {appPath, "8.8.4.4", "192.168.1.20", "aa:bb:cc:dd:ee:ff", "0123456789abcdef"}) {
            for (Map.Entry<String, String> e : content.entrySet()) {
                assertFalse(e.getKey() + " holds " + secret, e.getValue().contains(secret));
            }
        }

        // Share: a chooser around ACTION_SEND of the zip through the FileProvider.
        click(result, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(a.getPackageName() + ".diagnostics", shared.getAuthority());
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(zip.getName(), shared.getLastPathSegment());

        // Save: a Downloads row under Download/PES18, written, then no longer pending.
        int toasts = ShadowToast.shownToastCount();
        // The neutral button saves to Downloads.
        click(result, AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(a.getString(R.string.captures_saved_to, "Download/PES18/" + zip.getName()),
                ShadowToast.getTextOfLatestToast());
        ContentValues row = downloads.rows.get(0);
        assertEquals(zip.getName(), row.getAsString("_display_name"));
        assertEquals("Download/PES18", row.getAsString("relative_path"));
        assertEquals(0, (int) row.getAsInteger("is_pending"));
        // The copy in the store has exactly the zip's length.
        assertEquals(zip.length(), downloads.files.get(1L).length());
    }

    @Test
    public void secondExportWhileOneRunsIsRefused() throws Exception {
        SettingsActivity a = settings();
        // The running flag is static and shared by every export, so it is cleared in finally to
        // keep later tests from being refused.
        Diagnostics.running.set(true);
        try {
            a.findViewById(R.id.export_diagnostics).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            String message = message(ShadowDialog.getLatestDialog());
            // The busy text is shown in the dialog, and the button is usable again at once.
            assertTrue(message, message.contains(a.getString(R.string.diagnostics_busy)));
            assertTrue(a.findViewById(R.id.export_diagnostics).isEnabled());
            // No zip may be written: the folder is either missing or empty.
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
        // The game directory is set so that paths inside it can be reported as <game>.
        new GameSettings(app).setGameDirectory(home + "/Games/PES");
        String pkg = app.getPackageName();
        // Each pair is an input and its exact expected output. A name after "signin as" is quoted
        // as <name> while "playing as" keeps its word. A connect command's target is removed. MAC
        // and IPv6 addresses become <address>, while a 20-digit hex hash and a timestamp stay.
        // Private IPv4 ranges keep their leading octets, but an address outside them is fully
        // replaced.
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
        // The input is the assertion message, so a failure names the case that broke.
        for (String[] c : cases) {
            assertEquals(c[0], c[1], LogRedactor.redact(app, c[0]));
        }
        // Empty input gives empty output.
        assertEquals("", LogRedactor.redact(app, ""));
    }
}
