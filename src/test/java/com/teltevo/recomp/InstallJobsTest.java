package com.teltevo.recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J39 InstallActivity (picked game image copied in and installed by the runtime; game folder refused by the
 * default.xex check; cancel) and J40 FileBrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {
    private static final Uri PICKED = Uri.parse("content://com.android.providers.downloads.documents/document/42");
    private static final byte[] XEX = "XEX2 from the made image".getBytes(StandardCharsets.UTF_8);
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        prefs = app.getSharedPreferences("pes17", 0);
    }

    @Test
    public void installsPickedGameImage() throws Exception {
        shadowOf(app.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(gameImage()));
        InstallActivity activity = start(new Intent(app, InstallActivity.class));
        pickDocument(activity);
        confirmCopy(activity);
        DriverJobsTest.await(() -> prefs.getString("gameDirectory", "").length() > 0);
        File game = new File(app.getExternalFilesDir(null), "game");
        assertEquals(game.getAbsolutePath(), prefs.getString("gameDirectory", ""));
        assertArrayEquals(XEX, Files.readAllBytes(new File(game, "default.xex").toPath()));
        assertTrue(new File(app.getExternalFilesDir(null), "import/game.iso").isFile());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.install_done), activity.progressText.getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStopsCopyOfPickedImage() throws Exception {
        StalledStream stream = new StalledStream();
        shadowOf(app.getContentResolver()).registerInputStream(PICKED, stream);
        InstallActivity activity = start(new Intent(app, InstallActivity.class));
        pickDocument(activity);
        confirmCopy(activity);
        stream.reading.await();
        assertTrue(activity.cancel.isEnabled());
        activity.cancel.performClick();
        DriverJobsTest.await(() -> !activity.running && activity.progressText.getText().length() > 0);
        assertEquals(app.getString(R.string.install_canceled), activity.progressText.getText().toString());
        assertFalse(new File(app.getExternalFilesDir(null), "import/game.iso").exists());
        assertEquals("", prefs.getString("gameDirectory", ""));
        assertTrue(button(activity, R.string.install_pick_file).isEnabled());
    }

    /** A made game folder fails the SHA-256 check of default.xex: nothing is copied. */
    @Test
    public void refusesGameFolderThatFailsCheck() throws Exception {
        File folder = new File(app.getCacheDir(), "made/PES2018");
        write(new File(folder, "default.xex"), XEX);
        write(new File(folder, "data.bin"), new byte[4096]);
        InstallActivity activity = start(new Intent(app, InstallActivity.class)
                .putExtra("initial_path", folder.getParent()).putExtra("auto_start", true));
        DriverJobsTest.await(() -> !activity.running && activity.progressText.getText().length() > 0);
        assertEquals(app.getString(R.string.install_failed), activity.progressText.getText().toString());
        assertEquals(app.getString(R.string.install_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        String[] copied = new File(app.getExternalFilesDir(null), "game").list();
        assertEquals(0, copied == null ? 0 : copied.length);
        assertEquals("", prefs.getString("gameDirectory", ""));
    }

    @Test
    public void fileBrowserListsFoldersAndReturnsPath() throws Exception {
        File root = new File(app.getCacheDir(), "browse");
        write(new File(root, "games/game.iso"), new byte[2048]);
        write(new File(root, "readme.txt"), new byte[10]);
        prefs.edit().putString("lastBrowsed", root.getAbsolutePath()).apply();
        InstallActivity install = start(new Intent(app, InstallActivity.class));
        button(install, R.string.install_browse).performClick();
        Intent browse = shadowOf(install).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());

        FileBrowserActivity browser = (FileBrowserActivity) start(FileBrowserActivity.class, browse);
        ListView list = find(browser.getWindow().getDecorView(), ListView.class);
        assertEquals(app.getString(2131558945) + "|" + root.getParent(), row(list, 0));
        assertEquals("games|", row(list, 1));
        assertTrue(row(list, 2).startsWith("readme.txt|10"));
        list.performItemClick(null, 1, 1);
        assertEquals(new File(root, "games").getAbsolutePath(), prefs.getString("lastBrowsed", ""));
        assertTrue(row(list, 1).startsWith("game.iso|2"));
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(new File(root, "games/game.iso").getAbsolutePath(), result.getStringExtra("path"));

        shadowOf(install).receiveResult(browse, Activity.RESULT_OK, result);
        assertEquals(new File(root, "games/game.iso").getAbsolutePath(), install.sourceText.getText().toString());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.install_confirm_fmt, "game.iso"),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());

        FileBrowserActivity again = (FileBrowserActivity) start(FileBrowserActivity.class, browse);
        button(again, R.string.file_browser_use_folder).performClick();
        assertEquals(new File(root, "games").getAbsolutePath(), shadowOf(again).getResultIntent().getStringExtra("path"));
    }

    private void pickDocument(InstallActivity activity) {
        button(activity, R.string.install_pick_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PICKED));
    }

    private void confirmCopy(InstallActivity activity) {
        button(activity, R.string.install_start).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An Xbox 360 disc image (XDVDFS) built byte by byte: the volume header at sector 32, a root directory at
     * sector 33 holding default.xex, whose data is at sector 34. */
    private static byte[] gameImage() {
        byte[] image = new byte[35 * 2048];
        int header = 32 * 2048;
        byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, image, header, magic.length);
        le32(image, header + 20, 33);
        le32(image, header + 24, 2048);
        int entry = 33 * 2048;
        le32(image, entry + 4, 34);
        le32(image, entry + 8, XEX.length);
        byte[] name = "default.xex".getBytes(StandardCharsets.US_ASCII);
        image[entry + 13] = (byte) name.length;
        System.arraycopy(name, 0, image, entry + 14, name.length);
        System.arraycopy(XEX, 0, image, 34 * 2048, XEX.length);
        return image;
    }

    private static void le32(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Gives 1 MiB, then blocks like a slow provider until closed. */
    private static final class StalledStream extends InputStream {
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        boolean first = true;

        @Override
        public int read() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (first) {
                first = false;
                return length;
            }
            reading.countDown();
            try {
                closed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("stream closed");
        }

        @Override
        public void close() {
            closed.countDown();
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static InstallActivity start(Intent intent) {
        return (InstallActivity) start(InstallActivity.class, intent);
    }

    private static Activity start(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        ReflectionHelpers.setField(controller.get().getBaseContext(), "mContextType", 2);
        Activity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText() + "|"
                + ((TextView) view.findViewById(android.R.id.text2)).getText();
    }

    private static Button button(Activity activity, int text) {
        Button found = find(activity.getWindow().getDecorView(), Button.class, activity.getString(text));
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
