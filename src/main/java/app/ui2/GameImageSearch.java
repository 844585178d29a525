package app.ui2;

import app.util.Checks;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

// Looks for game images (.iso files) and extracted game folders (default.xex) below a root,
// descending at most two levels.
public abstract class GameImageSearch {
    public static final List gameNameHints = CollectionsKt.listOf(new String[]{
            "pes", "pro evolution", "pro_evolution", "game"});

    /**
     * Results are keyed by canonical path with putIfAbsent. The first source found for a path
     * wins, and links reaching the same place collapse to one entry.
     */
    public static final void scanGameFolder(File root, LinkedHashMap results, File candidate, int depth) {
        // 1) skip the root itself; if the candidate can't be canonicalized, its absolute path is used,
        //    if the root can't be canonicalized nothing matches it.
        String candKey;
        try {
            candKey = candidate.getCanonicalPath();
        } catch (Throwable t) {
            candKey = candidate.getAbsolutePath();
        }
        String rootKey;
        try {
            rootKey = root.getCanonicalPath();
        } catch (Throwable t) {
            rootKey = null;
        }
        if (Checks.areEqual(candKey, rootKey)) return;

        // 2) .iso candidate > 500 MB → GameSource(folder=false)
        if (candidate.isFile()) {
            String name = candidate.getName();
            Checks.checkNotNullExpressionValue(name, "getName(...)");
            // The .iso suffix is matched without regard to case. The size limit is 500,000,000
            // bytes, and a file at or below it is ignored. A file never reaches the recursion
            // step.
            if (StringsKt.endsWith(name, ".iso", true) && candidate.length() > 500_000_000L) {
                results.putIfAbsent(candKey, new GameSource(candidate, false, candidate.length()));
                return;
            }
        }

        // 3) folder candidate with default.xex and files accepted by the filter → GameSource(folder=true)
        if (candidate.isDirectory()) {
            File xex = new File(candidate, "default.xex");
            if (xex.isFile()) {
                // A folder with default.xex but nothing accepted by the filter is not a source. It
                // falls through and may still be descended into.
                File[] nonDefaultXex = candidate.listFiles(new FileNameFilter(5));
                if (nonDefaultXex != null && !(nonDefaultXex.length == 0)) {
                    File[] children = candidate.listFiles();
                    // Only files directly in the folder are summed; subfolders are not counted. An
                    // unreadable listing gives 0 bytes.
                    long bytes = 0L;
                    if (children != null) {
                        java.util.ArrayList files = new java.util.ArrayList();
                        int i = 0;
                        while (i < children.length) {
                            File f = children[i];
                            if (f.isFile()) files.add(f);
                            i = i + 1;
                        }
                        java.util.Iterator it = files.iterator();
                        while (it.hasNext()) {
                            bytes += ((File) it.next()).length();
                        }
                    }
                    // A matched folder is not searched further, so games nested inside it are not
                    // reported.
                    results.putIfAbsent(candKey, new GameSource(candidate, true, bytes));
                    return;
                }
            }
        }

        // 4) folder candidate with depth < 2 → recurse
        File[] children;
        // A null listing, such as an unreadable folder, simply ends this branch.
        if (candidate.isDirectory() && depth < 2 && (children = candidate.listFiles()) != null) {
            int i = 0;
            while (i < children.length) {
                scanGameFolder(root, results, children[i], depth + 1);
                i = i + 1;
            }
        }
    }
}
