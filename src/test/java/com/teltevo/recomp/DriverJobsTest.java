/*
 * Tests the driver screen (listing, selecting, importing, downloading and deleting driver
 * packages) and the launcher's background fetch of a driver. A selection is checked in places that
 * must agree: the pes17 preferences, the native bridge's driver description and the list adapter.
 * No request leaves the machine. serve() starts a local HttpServer, and a process-wide URL handler
 * routes each https URL to it by host and path, recording every request so tests can assert the
 * exact sequence. setUp loads the native bridge and resets it to the system driver; tearDown stops
 * the server and clears the port, so later https requests fail with an IOException.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.button;
import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.find;
import static com.teltevo.recomp.TestHost.idle;
import static com.teltevo.recomp.TestHost.message;
import static com.teltevo.recomp.TestHost.row;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static com.teltevo.recomp.TestHost.writeFolder;
import static com.teltevo.recomp.TestHost.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Button;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The driver screen and the launcher's driver pre-download. */
@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest {
    /**
     * A system property carries the port from each test to the URL handler factory, which lives
     * longer than any single test.
     */
    private static final String PORT_PROPERTY = "driverjobs.port";
    private Application app;
    private SharedPreferences prefs;
    private HttpServer server;
    /**
     * Keys are "/" + host + file, the same form the router sends as the request path.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Server threads add to this list under its lock, while the tests read it after the work has
     * finished.
     */
    private final List<String> requested = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestHost.prepare();
        prefs = app.getSharedPreferences("pes17", 0);
        // Loading must succeed before the driver selection can be reset.
        assertTrue(NativeBridge.INSTANCE.load());
        // The runtime stand-in lives as long as the JVM: start each test on the system driver, as a new process does.
        NativeBridge.INSTANCE.nativeSelectDriver("", "");
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
            // With no port set, the handler throws instead of reaching a stopped server.
            System.clearProperty(PORT_PROPERTY);
        }
    }

    @Test
    public void listsSelectsAndClearsDrivers() throws Exception {
        // One installed package plus the built-in system entry gives two rows.
        writeFolder(new File(app.getFilesDir(), "drivers/Test_Turnip"), driver("Test Turnip", true));
        DriverActivity activity = start();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        // A package row is its name, then version · vendor · author, then its description, all
        // taken from meta.json.
        assertEquals("System driver\nsystem Vulkan driver", row(list, 0));
        assertEquals("Test Turnip\n24.1 · Mesa · T2\nturnip for tests", row(list, 1));

        list.performItemClick(null, 1, 1);
        File dir = new File(app.getFilesDir(), "drivers/Test_Turnip");
        // Selecting a driver stores its directory and library name, and hands them to the native
        // bridge.
        assertEquals(dir.getAbsolutePath(), prefs.getString("driverDirectory", ""));
        assertEquals("libvulkan_test.so", prefs.getString("driverLibrary", ""));
        assertEquals("custom driver libvulkan_test.so (" + dir.getAbsolutePath() + ")",
                NativeBridge.INSTANCE.nativeDriverDescription());
        // The selected row is drawn at full opacity.
        assertEquals(1.0f, list.getAdapter().getView(1, null, list).getAlpha(), 0f);

        list.performItemClick(null, 0, 0);
        // Choosing the system entry resets both preferences to empty.
        assertEquals("", prefs.getString("driverDirectory", null));
        assertEquals("", prefs.getString("driverLibrary", null));
        assertEquals("system Vulkan driver", NativeBridge.INSTANCE.nativeDriverDescription());
    }

    @Test
    public void importsPickedZipAndRefusesOneWithoutLibrary() throws Exception {
        DriverActivity activity = start();
        // The name "Picked Driver" becomes the folder name Picked_Driver under drivers.
        pickZip(activity, write(new File(app.getCacheDir(), "picked.zip"), zip(driver("Picked Driver", true))));
        assertEquals("Driver Picked Driver imported", ShadowToast.getTextOfLatestToast());
        File dir = new File(app.getFilesDir(), "drivers/Picked_Driver");
        assertTrue(new File(dir, "libvulkan_test.so").isFile());
        // An imported driver is also selected.
        assertEquals(dir.getAbsolutePath(), prefs.getString("driverDirectory", ""));
        assertEquals(2, find(activity.getWindow().getDecorView(), ListView.class).getAdapter().getCount());

        pickZip(activity, write(new File(app.getCacheDir(), "broken.zip"), zip(driver("Broken", false))));
        // A package with no library is refused with a dialog. Nothing is written and the list
        // keeps its two rows.
        assertEquals(app.getString(R.string.driver_invalid_package), message(ShadowDialog.getLatestDialog()));
        assertFalse(new File(app.getFilesDir(), "drivers/Broken").exists());
        assertEquals(2, find(activity.getWindow().getDecorView(), ListView.class).getAdapter().getCount());
    }

    @Test
    public void downloadsNewestReleaseAssetAndSelectsIt() throws Exception {
        // The GPU name is stored against the current build fingerprint, and the download offer
        // depends on that name.
        prefs.edit().putString("gpuNameBuild", Build.FINGERPRINT).putString("gpuName", "Adreno (TM) 830").apply();
        String zipUrl = "https://github.com/example-dev-b/freedreno_turnip-CI/releases/download/v28/Turnip_Gen8_V40.zip";
        // The release list contains a draft with a newer asset and a published release with a
        // notes file and a zip. The test expects the published zip, so drafts and other files are
        // passed over.
        serve("https://api.github.com/repos/example-dev-b/freedreno_turnip-CI/releases?per_page=30",
                ("[{\"draft\":true,\"assets\":[{\"name\":\"Turnip_Gen8_V41.zip\",\"browser_download_url\":\"x\"}]},"
                        + "{\"draft\":false,\"assets\":[{\"name\":\"notes.txt\"},{\"name\":\"Turnip_Gen8_V40.zip\","
                        + "\"browser_download_url\":\"" + zipUrl + "\"}]}]").getBytes(StandardCharsets.UTF_8));
        serve(zipUrl, zip(driver("Turnip Gen8", true)));
        DriverActivity activity = start();
        Button download = button(activity, R.string.driver_download);
        download.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first option in the choice dialog starts the download.
        choice.getListView().performItemClick(null, 0, 0);
        // The button stays disabled until the download and install finish.
        assertFalse(download.isEnabled());
        waitFor(() -> download.isEnabled());
        File dir = new File(app.getFilesDir(), "drivers/Turnip_Gen8");
        assertEquals(dir.getAbsolutePath(), prefs.getString("driverDirectory", ""));
        assertEquals("Driver Turnip Gen8 downloaded and selected", ShadowToast.getTextOfLatestToast());
        // Exactly two requests are made, the release list and then the asset, each as /host/path.
        assertEquals(List.of("/api.github.com/repos/example-dev-b/freedreno_turnip-CI/releases?per_page=30",
                "/github.com/example-dev-b/freedreno_turnip-CI/releases/download/v28/Turnip_Gen8_V40.zip"), requested);
        // The temporary download file is removed after install.
        assertFalse(new File(app.getCacheDir(), "driver-download.zip").exists());
    }

    @Test
    public void downloadRefusedOnOtherGpus() throws Exception {
        prefs.edit().putString("gpuNameBuild", Build.FINGERPRINT).putString("gpuName", "Mali-G710").apply();
        DriverActivity activity = start();
        button(activity, R.string.driver_download).performClick();
        // The refusal is shown as a toast, read here by its resource id.
        assertEquals(app.getString(2131558525), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDeletesSelectedDriver() throws Exception {
        writeFolder(new File(app.getFilesDir(), "drivers/Old_Driver"), driver("Old Driver", true));
        DriverActivity activity = start();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, 1, 1);
        // A long press on the selected driver offers deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(app.getFilesDir(), "drivers/Old_Driver").exists());
        // Deleting the selected driver also clears the selection.
        assertEquals("", prefs.getString("driverDirectory", null));
        assertEquals("Driver deleted", ShadowToast.getTextOfLatestToast());
        // Only the system entry remains.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** On an Adreno 7xx with no driver yet, the launcher fetches one (the pinned build when the release list
     * fails), installs it without selecting it and marks the try. */
    @Test
    public void launcherPreDownloadsPinnedDriver() throws Exception {
        prefs.edit().putString("gpuNameBuild", Build.FINGERPRINT).putString("gpuName", "Adreno (TM) 740").apply();
        // Only the pinned asset is served, so the release list request gets a 404 and the launcher
        // falls back to the pinned build.
        serve("https://github.com/example-dev-a/AdrenoToolsDrivers/releases/download/v26.0.0-rc08/Turnip_v26.0.0_R8.zip",
                zip(driver("Turnip R8", true)));
        Robolectric.buildActivity(MainActivity.class).setup();
        // This preference is set once the attempt is over, so it marks the point at which to check
        // the outcome.
        waitFor(() -> prefs.getBoolean("driverAutoTried", false));
        assertTrue(new File(app.getFilesDir(), "drivers/Turnip_R8/libvulkan_test.so").isFile());
        // The driver is installed but not selected.
        assertEquals("", prefs.getString("driverDirectory", ""));
        assertEquals(List.of("/api.github.com/repos/example-dev-a/AdrenoToolsDrivers/releases?per_page=30",
                "/github.com/example-dev-a/AdrenoToolsDrivers/releases/download/v26.0.0-rc08/Turnip_v26.0.0_R8.zip"),
                requested);
    }

    private static DriverActivity start() {
        return TestHost.controller(DriverActivity.class, null).setup().get();
    }

    private void pickZip(DriverActivity activity, File zip) {
        button(activity, R.string.driver_import).performClick();
        // The picker intent is taken from the shadow, and a result carrying the file's Uri is
        // delivered back to the activity.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // Idling the looper lets the import finish before the test checks its toast and files.
        idle();
    }

    /** Serves url's bytes from a server on 127.0.0.1; the https URLs of the app are routed to it. */
    private void serve(String url, byte[] body) throws IOException {
        URL parsed = new URL(url);
        served.put("/" + parsed.getHost() + parsed.getFile(), body);
        // There is one server per test; later calls only add bodies to the map.
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            synchronized (requested) {
                requested.add(path);
            }
            byte[] bytes = served.get(path);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            if (bytes != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // The port is published only after the server starts, so the router always finds a running
        // server.
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        routeHttps();
    }

    /** https://HOST/FILE goes to http://127.0.0.1:PORT/HOST/FILE. The factory can be set once per JVM; it reads the
     * port each time, so a later test (or class loader) finds its own server. */
    private static void routeHttps() {
        try {
            // Returning null for other protocols leaves their default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String port = System.getProperty(PORT_PROPERTY);
                    if (port == null) {
                        throw new IOException("no network in tests");
                    }
                    // The original host moves into the path, matching the keys used in served.
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), "/" + u.getHost() + u.getFile())
                            .openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test
        }
    }

    /** A driver package: meta.json and, if asked, an arm64 ELF library. */
    private static Map<String, byte[]> driver(String name, boolean withLibrary) {
        // Entry names map to bytes, which zip() or writeFolder() turns into a package.
        Map<String, byte[]> entries = new HashMap<>();
        // These meta fields are what the list row and the selection read back.
        entries.put("meta.json", ("{\"name\":\"" + name + "\",\"libraryName\":\"libvulkan_test.so\","
                + "\"driverVersion\":\"24.1\",\"vendor\":\"Mesa\",\"author\":\"T2\",\"description\":\"turnip for tests\"}")
                .getBytes(StandardCharsets.UTF_8));
        if (withLibrary) {
            // Only a few header bytes are set; the rest of the 64 bytes stay zero.
            byte[] elf = new byte[64];
            elf[0] = 0x7f;
            elf[1] = 'E';
            elf[2] = 'L';
            elf[3] = 'F';
            elf[4] = 2;
            elf[5] = 1;
            elf[18] = (byte) 183;
            entries.put("libvulkan_test.so", elf);
        }
        return entries;
    }
}
