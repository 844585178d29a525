/*
 * Runs one of three background actions on a capture folder, picked by mode: share it, zip it into
 * the public Downloads area, or delete it along with its zip. Each branch ends by posting a
 * follow-up task to the activity's UI thread, and that task updates the screen. The blocking file
 * work means this should not run on the main thread. The two-argument constructor always picks the
 * delete branch.
 */
package app.ui2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.prefs.DispatchTask;

import com.teltevo.recomp.CapturesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

public final class CaptureExportTask implements Runnable {
    public final int mode;
    public final CaptureItem capture;
    public final CapturesActivity activity;

    public CaptureExportTask(CaptureItem capture, CapturesActivity activity) {
        // Mode 2 falls to the default branch, which deletes.
        this.mode = 2;
        this.capture = capture;
        this.activity = activity;
    }

    public CaptureExportTask(CapturesActivity activity, CaptureItem capture, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.capture = capture;
    }

    @Override
    public final void run() {
        CapturesActivity activity = this.activity;
        CaptureItem capture = this.capture;
        switch (this.mode) {
            case 0:
                {
                    int flags = CapturesActivity.INITIAL_VALUE;
                    // If sharing reports failure, CapturesTask mode 1 is posted to the UI thread;
                    // on success nothing is posted.
                    if (!GameSupport.shareFolder(activity, capture.file)) {
                        activity.runOnUiThread(new CapturesTask(activity, 1));
                    }
                    return;
                }
            case 1:
                {
                    int flags = CapturesActivity.INITIAL_VALUE;
                    File directory = capture.file;
                    String savedPath = null;
                    try {
                        // A null zip skips saving and leaves savedPath null, so the dispatched
                        // task receives null instead of a path.
                        File zip = GameSupport.zipFolder(directory);
                        if (zip != null) {
                            // Below API 29 the zip is copied straight into the public Downloads
                            // directory. From 29 on it goes through a MediaStore Downloads entry
                            // with a relative path.
                            if (Build.VERSION.SDK_INT < 29) {
                                File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                        "PES18");
                                downloads.mkdirs();
                                // Overwrite is true, so an existing file with the same name is
                                // replaced; 8192 is the copy buffer size.
                                FilesKt.copyTo(zip, new File(downloads, zip.getName()), true, 8192);
                                savedPath = "Download/PES18/" + zip.getName();
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("_display_name", zip.getName());
                                values.put("mime_type", "application/zip");
                                values.put("relative_path", "Download/PES18");
                                ContentResolver contentResolver = activity.getContentResolver();
                                // insert can return null, and so can openOutputStream below; in
                                // either case nothing is written and savedPath stays null.
                                Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                                if (uri != null) {
                                    OutputStream output = contentResolver.openOutputStream(uri);
                                    if (output != null) {
                                        // Both streams are closed with the failure attached, as Kotlin's use {} does
                                        try {
                                            FileInputStream input = new FileInputStream(zip);
                                            try {
                                                ByteStreamsKt.copyTo(input, output, 8192);
                                            } catch (Throwable copyError) {
                                                CloseableKt.closeFinally(input, copyError);
                                                throw copyError;
                                            }
                                            CloseableKt.closeFinally(input, null);
                                        } catch (Throwable inputError) {
                                            CloseableKt.closeFinally(output, inputError);
                                            throw inputError;
                                        }
                                        CloseableKt.closeFinally(output, null);
                                        // savedPath is set only after both streams have closed
                                        // without error, so a copy that failed partway is never
                                        // reported as saved.
                                        savedPath = "Download/PES18/" + zip.getName();
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {}
                    // Any failure while zipping or copying is caught above, so the captures are
                    // cleared and the result is dispatched either way.
                    GameSupport.clearCaptures(activity);
                    // DispatchTask mode 3 receives the saved relative path, or null when nothing
                    // was saved.
                    activity.runOnUiThread(new DispatchTask(activity, 3, savedPath));
                    return;
                }
            default:
                {
                    int flags = CapturesActivity.INITIAL_VALUE;
                    File directory = capture.file;
                    try {
                        FilesKt.deleteRecursively(directory);
                        // The sibling archive named after the folder is removed too, for example
                        // shot1.zip beside shot1; delete just returns false if it is absent.
                        new File(directory.getParentFile(), directory.getName() + ".zip").delete();
                    } catch (Throwable e) {}
                    // CapturesTask mode 2 is posted whether or not deletion succeeded.
                    activity.runOnUiThread(new CapturesTask(activity, 2));
                    return;
                }
        }
    }
}
