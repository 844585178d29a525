package app.ui2;

import java.io.File;
import java.io.FileFilter;

/**
 * File filters chosen by mode: partial and complete zip archives, crash
 * reports, text files, CPK and macro files, and the crash history files of the
 * current process.
 */
public final class FileNameFilter implements FileFilter {

    /**
     * Selects the test in accept; 8 and every value above 7 use the default branch.
     */
    public final int mode;

    public FileNameFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File it) {
        // Modes 5, 6 and the default skip the isFile check, so a directory can match there too.
        switch (mode) {
            case 0:
                return it.isFile() && p0.o_2.N(it.getName(), ".zip.tmp", false);
            case 1:
                return it.isFile() && p0.o_2.N(it.getName(), ".zip", false);
            case 2:
                return it.isFile() && p0.o_2.S(it.getName(), "last-crash")
                        && p0.o_2.N(it.getName(), ".txt", false);
            // Same test as mode 2.
            case 3:
                return it.isFile() && p0.o_2.S(it.getName(), "last-crash")
                        && p0.o_2.N(it.getName(), ".txt", false);
            case 4:
                return it.isFile() && p0.o_2.N(it.getName(), ".txt", false);
            case 5:
                return p0.o_2.N(it.getName(), ".cpk", true);
            case 6:
                return p0.o_2.N(it.getName(), ".macro", false);
            case 7:
                return it.isFile() && p0.o_2.N(it.getName(), ".zip", false);
            default:
                // saveCrashReport lists its history with mode 8, which lands here; the pattern
                // carries the current process name.
                return p0.o_2.N(
                        it.getName(), "-" + CrashLog.processName.a() + ".txt", false);
        }
    }
}
