/*
 * Forwards Java callers to Kotlin's kotlin.io file functions, fixing text to UTF-8 and tree walks
 * to top-down order; each method is one static call and the class holds no state.
 */
package files;

import java.io.File;
import java.util.List;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Kotlin's file functions (UTF-8 text) under the names the code calls them by.
 */
public final class FileIO {

    private FileIO() {
    }

    public static boolean deleteRecursively(File file) { return FilesKt.deleteRecursively(file); }

    public static String readText(File file) { return FilesKt.readText(file, Charsets.UTF_8); }

    public static void writeText(File file, String text) { FilesKt.writeText(file, text, Charsets.UTF_8); }

    public static List<String> readLines(File file) { return FilesKt.readLines(file, Charsets.UTF_8); }

    /** Copies a tree without overwriting; as in Kotlin, the first IOException is thrown on. */
    public static boolean copyRecursively(File src, File dst) { return FilesKt.copyRecursively(src, dst, false, (file, e) -> { throw FileIO.<RuntimeException>rethrow(e); }); }

    /**
     * Uses an 8192-byte buffer; with overwrite false and an existing target, Kotlin throws rather
     * than replacing it.
     */
    public static File copyTo(File src, File dst, boolean overwrite) { return FilesKt.copyTo(src, dst, overwrite, 8192); }

    public static FileTreeWalk walk(File root) { return FilesKt.walk(root, FileWalkDirection.TOP_DOWN); }

    /**
     * Same walk as walk: top-down, so a directory is visited before its contents.
     */
    public static FileTreeWalk openTree(File root) { return FilesKt.walk(root, FileWalkDirection.TOP_DOWN); }

    public static File relativeTo(File file, File base) { return FilesKt.relativeTo(file, base); }

    public static String invariantPath(File file) { return FilesKt.getInvariantSeparatorsPath(file); }

    /**
     * T is erased, so the cast checks nothing and a checked IOException leaves copyRecursively's
     * error lambda unwrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T { throw (T) t; }
}
