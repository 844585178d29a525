/*
 * Keeps crash reports per process in the app's files directory: the latest crash in one fixed
 * file, and timestamped copies in a crash-history folder that is pruned after each save. The crash
 * handler writes the latest file, calls saveCrashReport, then deletes the seen marker, so
 * readPendingCrash returns the report until a marker file appears.
 */
package app.ui2;

import android.content.Context;
import android.content.ContextWrapper;

import com.teltevo.recomp.PES17Application;

import app.util.Checks;
import files.FileIO;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class CrashLog {

    /**
     * Resolved once, on first use, to "game" or "launcher", giving names such as
     * last-crash-game.txt and the marker last-crash-game.txt.seen.
     */
    public static final Lazy processName = LazyKt.lazy(new ProcessNameProvider(4));

    public static String lastCrashFileName() {
        return "last-crash-" + processName.getValue() + ".txt";
    }

    public static String seenMarkerFileName() {
        return lastCrashFileName() + ".seen";
    }

    public static String readPendingCrash(Context context) {
        String text = "";
        Checks.checkNotNullParameter(context, "context");
        try {
            File crash = new File(context.getFilesDir(), lastCrashFileName());
            // The result stays empty when there is no crash, when it was already seen, or when any
            // read fails.
            if (crash.exists() && !new File(context.getFilesDir(), seenMarkerFileName()).exists()) {
                text = FileIO.readText(crash);
            }
        } catch (Throwable th) {
        }
        return text;
    }

    public static void saveCrashReport(PES17Application application, String text) {
        File dir = new File(application.getFilesDir(), "crash-history");
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                return;
            }
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        FileIO.writeText(new File(dir, stamp + "-" + processName.getValue() + ".txt"), text);
        File[] files = dir.listFiles(new FileNameFilter(8));
        if (files == null) {
            return;
        }
        // Delete every history file after the first ten in sorted order.
        List<File> sorted = CollectionsKt.dropLast(ArraysKt.sortedWith(files, new SortComparator(15)), 10);
        // dropLast leaves out the last ten sorted files, so of 13 matches the first 3 are deleted.
        for (File old : sorted) {
            old.delete();
        }
    }

    public static void logTrail(ContextWrapper context, String what) {
        Checks.checkNotNullParameter(what, "what");
        EventLog.INSTANCE.log(context, "trail", new Pair("msg", what));
    }
}
