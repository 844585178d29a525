/*
 * Chooses a file-name test by the mode set at construction, for use with File.listFiles; modes 0
 * to 4 and 7 also require a regular file, while 5, 6 and the default test only the name.
 */
package app.ui2;

import java.io.File;
import java.io.FileFilter;

import kotlin.text.StringsKt;

/**
 * File filters chosen by mode: partial and complete zip archives, crash
 * reports, text files, CPK and macro files, and the crash history files of the
 * current process.
 */
public final class FileNameFilter implements FileFilter {

    public final int mode;

    public FileNameFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File it) {
        // Suffix and prefix tests are case-sensitive except the CPK test in mode 5, so "DATA.CPK"
        // matches there but "A.ZIP" fails mode 1.
        switch (mode) {
            case 0:
                return it.isFile() && StringsKt.endsWith(it.getName(), ".zip.tmp", false);
            case 1:
                return it.isFile() && StringsKt.endsWith(it.getName(), ".zip", false);
            case 2:
                return it.isFile() && StringsKt.startsWith(it.getName(), "last-crash", false)
                        && StringsKt.endsWith(it.getName(), ".txt", false);
            case 3:
                return it.isFile() && StringsKt.startsWith(it.getName(), "last-crash", false)
                        && StringsKt.endsWith(it.getName(), ".txt", false);
            case 4:
                return it.isFile() && StringsKt.endsWith(it.getName(), ".txt", false);
            case 5:
                return StringsKt.endsWith(it.getName(), ".cpk", true);
            case 6:
                return StringsKt.endsWith(it.getName(), ".macro", false);
            case 7:
                return it.isFile() && StringsKt.endsWith(it.getName(), ".zip", false);
            default:
                // CrashLog uses this with mode 8; in the launcher process it matches names ending
                // in "-launcher.txt", so each process prunes only its own history.
                return StringsKt.endsWith(
                        it.getName(), "-" + CrashLog.processName.getValue() + ".txt", false);
        }
    }
}
