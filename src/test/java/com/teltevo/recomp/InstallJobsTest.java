/*
 * Drives InstallActivity and FileBrowserActivity under Robolectric through the static TestHost
 * helpers. Tests build their inputs (a byte stream registered with the shadow content resolver, or
 * files under the app's cache folder), start a screen, click its buttons or feed it activity
 * results, then wait for the background install job to settle. They then check the progress text,
 * the latest dialog, files under the external files folder and the "pes17" preferences.
 * pickDocument and confirmCopy always run in that order: the first supplies the source, and the
 * second starts the copy through the confirm dialog. StalledStream holds a copy mid-stream until
 * cancel closes it.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.button;
import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.controller;
import static com.teltevo.recomp.TestHost.find;
import static com.teltevo.recomp.TestHost.idle;
import static com.teltevo.recomp.TestHost.message;
import static com.teltevo.recomp.TestHost.row;
import static com.teltevo.recomp.TestHost.start;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** InstallActivity (picked game image copied in and handed to the runtime, which refuses; game folder refused by
 * the default.xex check; cancel) and FileBrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {
    /**
     * The document Uri the picker result hands back; the same Uri is registered with the shadow
     * content resolver, so opening it yields the test's stream.
     */
    private static final Uri PICKED = Uri.parse("content://com.android.providers.downloads.documents/document/42");
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // TestHost.prepare gives each test a freshly prepared application; the preferences read
        // below are the "pes17" file the activities write.
        app = TestHost.prepare();
        prefs = app.getSharedPreferences("pes17", 0);
    }

    /** A picked game image is copied in and handed to the runtime; the stand-in unpacks no image, so the install
     * fails and no game directory is stored. */
    @Test
    public void copiesPickedGameImageAndShowsRuntimeRefusal() throws Exception {
        // Registers 4096 zero bytes for PICKED, so the copy has a known size to check once it
        // ends.
        shadowOf(app.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(new byte[4096]));
        InstallActivity activity = start(InstallActivity.class, new Intent(app, InstallActivity.class));
        pickDocument(activity);
        confirmCopy(activity);
        // The expected text is the install_failed_fmt format filled with the runtime's reason, so
        // both the progress line and the dialog must show exactly this refusal.
        String refused = app.getString(R.string.install_failed_fmt, "the stand-in runtime unpacks no game image");
        // The copy and the runtime call run off the main thread; waitFor polls until the progress
        // text reaches the refusal before anything is asserted.
        waitFor(() -> refused.equals(activity.progressText.getText().toString()));
        assertFalse(activity.running);
        assertEquals(refused, message(ShadowDialog.getLatestDialog()));
        // The whole 4096-byte copy stays at import/game.iso even though the runtime refused it;
        // only the game folder and the stored directory are left unset.
        assertEquals(4096, new File(app.getExternalFilesDir(null), "import/game.iso").length());
        assertEquals("", prefs.getString("gameDirectory", ""));
        assertFalse(new File(app.getExternalFilesDir(null), "game/default.xex").exists());
    }

    @Test
    public void cancelStopsCopyOfPickedImage() throws Exception {
        // The stream returns one chunk and then blocks, so the cancel below lands while the copy
        // is still reading.
        StalledStream stream = new StalledStream();
        shadowOf(app.getContentResolver()).registerInputStream(PICKED, stream);
        InstallActivity activity = start(InstallActivity.class, new Intent(app, InstallActivity.class));
        pickDocument(activity);
        confirmCopy(activity);
        // Waits until the copy thread has made its second read; without this, cancel could run
        // before the copy began and would not test stopping a running copy.
        stream.reading.await();
        assertTrue(activity.cancel.isEnabled());
        activity.cancel.performClick();
        // Cancel is expected to close the stream, which releases StalledStream's blocked read with
        // an IOException; the test then waits for the job to report.
        waitFor(() -> !activity.running && activity.progressText.getText().length() > 0);
        assertEquals(app.getString(R.string.install_canceled), activity.progressText.getText().toString());
        // A canceled copy must leave no partial import/game.iso behind, and the pick button must
        // be usable again.
        assertFalse(new File(app.getExternalFilesDir(null), "import/game.iso").exists());
        assertEquals("", prefs.getString("gameDirectory", ""));
        assertTrue(button(activity, R.string.install_pick_file).isEnabled());
    }

    /** Closing the screen stops the progress poll of the runtime's install. */
    @Test
    public void closingTheScreenStopsTheProgressPoll() {
        ActivityController<InstallActivity> controller = controller(InstallActivity.class, new Intent(app, InstallActivity.class)).setup();
        InstallActivity activity = controller.get();
        // Queues one progress poll by hand, so there is a pending callback for the teardown to
        // remove.
        activity.handler.post(activity.progressUpdater);
        controller.pause().stop().destroy();
        // Runs whatever was still queued on the main looper; if a poll ran and re-posted itself,
        // hasCallbacks would then be true.
        idle();
        assertFalse(activity.handler.hasCallbacks(activity.progressUpdater));
    }

    /** A made game folder fails the SHA-256 check of default.xex: nothing is copied. */
    @Test
    public void refusesGameFolderThatFailsCheck() throws Exception {
        File folder = new File(app.getCacheDir(), "made/PES2018");
        // This default.xex holds arbitrary text, so its SHA-256 cannot match the expected hash and
        // the install must stop before copying.
        write(new File(folder, "default.xex"), "XEX2 made by the test");
        write(new File(folder, "data.bin"), new byte[4096]);
        // initial_path is the folder's parent "made", and auto_start begins the install without
        // the pick and confirm steps the other tests click through.
        InstallActivity activity = start(InstallActivity.class, new Intent(app, InstallActivity.class)
                .putExtra("initial_path", folder.getParent()).putExtra("auto_start", true));
        waitFor(() -> !activity.running && activity.progressText.getText().length() > 0);
        assertEquals(app.getString(R.string.install_failed), activity.progressText.getText().toString());
        assertEquals(app.getString(R.string.install_failed), message(ShadowDialog.getLatestDialog()));
        String[] copied = new File(app.getExternalFilesDir(null), "game").list();
        // The game folder may be absent (list returns null) or empty; both count as nothing
        // copied.
        assertEquals(0, copied == null ? 0 : copied.length);
        assertEquals("", prefs.getString("gameDirectory", ""));
    }

    @Test
    public void fileBrowserListsFoldersAndReturnsPath() throws Exception {
        File root = new File(app.getCacheDir(), "browse");
        write(new File(root, "games/game.iso"), new byte[2048]);
        write(new File(root, "readme.txt"), new byte[10]);
        // lastBrowsed sets the folder the browser opens in, and the browser updates it each time
        // it enters a folder.
        prefs.edit().putString("lastBrowsed", root.getAbsolutePath()).apply();
        InstallActivity install = start(InstallActivity.class, new Intent(app, InstallActivity.class));
        button(install, R.string.install_browse).performClick();
        Intent browse = shadowOf(install).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());

        FileBrowserActivity browser = start(FileBrowserActivity.class, browse);
        ListView list = find(browser.getWindow().getDecorView(), ListView.class);
        // Row 0 is the way up: a label from that resource plus the parent of the current folder.
        // Folders follow with an empty second line, and files show their size, so readme.txt shows
        // "10".
        assertEquals(app.getString(2131558945) + "\n" + root.getParent(), row(list, 0));
        assertEquals("games\n", row(list, 1));
        assertTrue(row(list, 2).startsWith("readme.txt\n10"));
        // Clicking row 1 enters "games"; the list is rebuilt in place, so row 0 is again the way
        // up and row 1 becomes game.iso.
        list.performItemClick(null, 1, 1);
        assertEquals(new File(root, "games").getAbsolutePath(), prefs.getString("lastBrowsed", ""));
        assertTrue(row(list, 1).startsWith("game.iso\n2"));
        // Clicking a file, not a folder, finishes the browser with RESULT_OK and the file's
        // absolute path in the "path" extra.
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(new File(root, "games/game.iso").getAbsolutePath(), result.getStringExtra("path"));

        // Feeding that result back to InstallActivity fills the source field and opens the confirm
        // dialog named after the file.
        shadowOf(install).receiveResult(browse, Activity.RESULT_OK, result);
        assertEquals(new File(root, "games/game.iso").getAbsolutePath(), install.sourceText.getText().toString());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.install_confirm_fmt, "game.iso"), message(offer));

        // A second browser opens in "games" because the first one stored it as lastBrowsed, so
        // "use folder" returns that folder's path.
        FileBrowserActivity again = start(FileBrowserActivity.class, browse);
        button(again, R.string.file_browser_use_folder).performClick();
        assertEquals(new File(root, "games").getAbsolutePath(), shadowOf(again).getResultIntent().getStringExtra("path"));
    }

    /**
     * Clicks the pick button, checks that it asked the system document picker, and answers with
     * PICKED as the chosen document.
     */
    private void pickDocument(InstallActivity activity) {
        button(activity, R.string.install_pick_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PICKED));
    }

    /**
     * Clicks start, then the positive button of the confirm dialog it opened; the copy begins only
     * after that confirmation.
     */
    private void confirmCopy(InstallActivity activity) {
        button(activity, R.string.install_start).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm, AlertDialog.BUTTON_POSITIVE);
    }

    /** Gives 1 MiB, then blocks like a slow provider until closed. */
    private static final class StalledStream extends InputStream {
        /**
         * Counted down on the second read, when the copy has written one chunk and is about to
         * block.
         */
        final CountDownLatch reading = new CountDownLatch(1);
        /**
         * Counted down by close(); the blocked read waits on it, so closing the stream is the only
         * way to release the read.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Set only by the copy thread, which is the only caller of read.
         */
        boolean first = true;

        @Override
        public int read() {
            // Single-byte reads are refused, so the copy must use buffered reads for this test to
            // pass.
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (first) {
                first = false;
                // Reports a full buffer without writing to it, so the first chunk is whatever the
                // copy's buffer already held.
                return length;
            }
            reading.countDown();
            try {
                closed.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the copy thread, then falls through to the same
                // IOException as a close.
                Thread.currentThread().interrupt();
            }
            throw new IOException("stream closed");
        }

        @Override
        public void close() {
            closed.countDown();
        }
    }
}
