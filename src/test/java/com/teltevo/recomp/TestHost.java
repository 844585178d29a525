package com.teltevo.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.ui2.ControlElement;
import app.ui2.LayoutView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What a device gives an app and Robolectric leaves empty: a hardware feature list and the native library folder, the
 * app's own uid, a shared storage volume. Beside it, what the job tests share: activities, waiting, files and views. */
public final class TestHost {
    private TestHost() {
    }

    public static Application prepare() {
        awaitStartupRecovery();
        Application app = RuntimeEnvironment.getApplication();
        FeatureInfo touch = new FeatureInfo();
        touch.name = PackageManager.FEATURE_TOUCHSCREEN;
        Shadows.shadowOf(app.getPackageManager()).addSystemAvailableFeature(touch);
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        ShadowEnvironment.addExternalDir("emulated-0");
        // The build puts the runtime stand-in (libpes17.so) here; surefire passes it as java.library.path.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        return app;
    }

    /** The activity's controller, not yet created. Activity.getDisplay() throws under Robolectric 4.18.1 on SDK 35
     * unless the base context is an activity's one (context type 2). */
    public static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        ReflectionHelpers.setField(controller.get().getBaseContext(), "mContextType", 2);
        return controller;
    }

    /** The activity created, started and resumed, with what it posted to the main thread run. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = controller(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 20 s) for a background job, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    public static File write(File file, String text) throws IOException {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The file's text, or "" while it does not exist. */
    public static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Each entry written as a file under dir. */
    public static File writeFolder(File dir, Map<String, byte[]> files) throws IOException {
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            write(new File(dir, e.getKey()), e.getValue());
        }
        return dir;
    }

    public static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The entries in archive order, each as text. */
    public static Map<String, String> unzip(InputStream stream) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(stream)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                out.put(e.getName(), bytes.toString(StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** A folder holding a default.xex with that content; the runtime stand-in accepts a non-empty one. */
    public static File gameFolder(File dir, String xex) throws IOException {
        return write(new File(dir, "default.xex"), xex).getParentFile();
    }

    /** A game folder as the launcher stores it: root/game/default.xex, saved as the game directory. Returns root. */
    public static File gameRoot(Context context, File root) throws IOException {
        awaitStartupRecovery();
        File game = gameFolder(new File(root, "game"), "XEX2");
        context.getSharedPreferences("pes17", 0).edit().putString("gameDirectory", game.getPath()).commit();
        return root;
    }

    /**
     * Waits for the patch-recover threads that the Application's start and each launcher resume begin: one that
     * runs on while a test builds a game folder would act on the test's own half-made install.
     */
    public static void awaitStartupRecovery() {
        long end = System.currentTimeMillis() + 10_000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("patch-recover") && t.isAlive())
                && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    /** The first view of that type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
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

    /** The screen's button that shows that text. */
    public static Button button(Activity activity, int text) {
        Button found = find(activity.getWindow().getDecorView(), Button.class, activity.getString(text));
        assertNotNull("no button " + activity.getString(text), found);
        return found;
    }

    /** A two-line list row: its first line, a line break, its second line. */
    public static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText() + "\n"
                + ((TextView) view.findViewById(android.R.id.text2)).getText();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog's message text. */
    public static String message(Dialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        assertNotNull(text);
        return text.getText().toString();
    }

    /** The dialog on screen, with its title (when given) and message checked. */
    public static AlertDialog confirm(String title, String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        if (title != null) {
            assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        }
        if (message != null) {
            assertEquals(message, message(dialog));
        }
        return dialog;
    }

    /** Presses the dialog's button and runs what it posted. */
    public static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** The game's process (":game") shown as running, or no process at all. */
    public static void gameRunning(Context context, boolean running) {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = context.getPackageName() + ":game";
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(running ? List.of(game) : List.of());
    }

    /** All-files access granted or refused, as the user sets it in the system settings. */
    public static void storageAccess(Context context, boolean granted) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Drags the control with that id by (dx, dy) pixels. */
    public static void drag(LayoutView overlay, String id, float dx, float dy) {
        ControlElement element = overlay.getLayout().findElement(id);
        float x = element.xFrac * overlay.getWidth();
        float y = element.yFrac * overlay.getHeight();
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The x that controls.json holds for the control with that id. */
    public static double savedX(File controls, String id) throws JSONException {
        JSONArray elements = new JSONObject(read(controls)).getJSONArray("elements");
        for (int i = 0; i < elements.length(); i++) {
            if (elements.getJSONObject(i).getString("id").equals(id)) {
                return elements.getJSONObject(i).getDouble("x");
            }
        }
        throw new AssertionError("no " + id + " in controls.json");
    }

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
            } catch (IOException e) {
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
                    return new FileOutputStream(file);
                } catch (IOException e) {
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
}
