/*
 * Runs captures-screen jobs as a Runnable, with an integer mode choosing the job, so the same
 * class is posted to worker threads and to the UI thread. Mode 0 deletes everything in the
 * captures folder and then posts mode 3 to the UI thread. Mode 3 starts a new thread running mode
 * 5, which rebuilds the listing. Mode 5 measures each capture folder and posts the CaptureItem
 * list back through DispatchTask mode 4.
 */
package app.ui2;

import android.widget.Toast;

import com.teltevo.recomp.CapturesActivity;

import app.prefs.DispatchTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

public final class CapturesTask implements Runnable {

    public final int mode;

    public final CapturesActivity activity;

    public CapturesTask(CapturesActivity capturesActivity, int i) {
        this.mode = i;
        this.activity = capturesActivity;
    }

    @Override
    public final void run() {
        int i = 0;
        CapturesActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                int i2 = CapturesActivity.INITIAL_VALUE;
                // Falls back to internal storage when external storage is unavailable, the same
                // choice mode 5 makes, so both modes see one captures folder.
                File externalFilesDir = activity.getExternalFilesDir((String) null);
                if (externalFilesDir == null) {
                    externalFilesDir = activity.getFilesDir();
                }
                File[] listFiles2 = new File(externalFilesDir, "captures").listFiles();
                // listFiles returns null when the folder is missing or can't be read; the empty
                // array turns that case into a no-op instead of a crash.
                if (listFiles2 == null) {
                    listFiles2 = new File[0];
                }
                int length = listFiles2.length;
                // Every entry is removed, including the pending folder that mode 5 leaves out of
                // the list.
                while (i < length) {
                    File file = listFiles2[i];
                    Intrinsics.checkNotNull(file);
                    FilesKt.deleteRecursively(file);
                    i++;
                }
                activity.runOnUiThread(new CapturesTask(activity, 3));
                return;
            case 1:
                int i3 = CapturesActivity.INITIAL_VALUE;
                // Duration 1 is Toast.LENGTH_LONG; this mode touches no files.
                Toast.makeText(activity, 2131558481, 1).show();
                return;
            case 2:
                int i4 = CapturesActivity.INITIAL_VALUE;
                // Modes 2 and 3 both only start a refresh on a new thread, which keeps the
                // directory walk off the caller; for mode 3 the caller is the UI thread.
                new Thread(new CapturesTask(activity, 5)).start();
                return;
            case 3:
                int i5 = CapturesActivity.INITIAL_VALUE;
                new Thread(new CapturesTask(activity, 5)).start();
                return;
            case 4:
                int i6 = CapturesActivity.INITIAL_VALUE;
                GameSupport.clearCaptures(activity);
                return;
            default:
                int i7 = CapturesActivity.INITIAL_VALUE;
                File externalFilesDir2 = activity.getExternalFilesDir((String) null);
                if (externalFilesDir2 == null) {
                    externalFilesDir2 = activity.getFilesDir();
                }
                File[] listFiles3 = new File(externalFilesDir2, "captures").listFiles();
                if (listFiles3 == null) {
                    listFiles3 = new File[0];
                }
                ArrayList arrayList = new ArrayList();
                for (File file2 : listFiles3) {
                    // Only directories count as captures, and the one named pending is skipped;
                    // loose files at the top level are ignored.
                    if (file2.isDirectory() && !Intrinsics.areEqual(file2.getName(), "pending")) {
                        arrayList.add(file2);
                    }
                }
                Iterable iterableSortedWith = CollectionsKt.sortedWith(arrayList, new SortComparator(1));
                ArrayList arrayList2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterableSortedWith, 10));
                Iterator it = iterableSortedWith.iterator();
                while (it.hasNext()) {
                    File file3 = (File) it.next();
                    Intrinsics.checkNotNull(file3);
                    FileTreeWalk walk = FilesKt.walk(file3, FileWalkDirection.TOP_DOWN);
                    // Walks the whole tree top-down, keeps what Transform(0) accepts, then sums
                    // the lengths; for example, entries of 1000 and 2500 bytes give
                    // CaptureItem(dir, 3500, 2).
                    List walkedFiles = SequencesKt.toList(SequencesKt.filter(walk, new Transform(0)));
                    Iterator it3 = walkedFiles.iterator();
                    long j = 0;
                    while (it3.hasNext()) {
                        j += ((File) it3.next()).length();
                    }
                    arrayList2.add(new CaptureItem(file3, j, walkedFiles.size()));
                }
                activity.runOnUiThread(new DispatchTask(activity, 4, arrayList2));
                return;
        }
    }
}
