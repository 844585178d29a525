package app.ui2;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/** One capture folder in the captures list: its folder, the bytes and number of its files. */
public final class CaptureItem {
    public final File file;
    public final long size;
    public final int count;
    /** When the folder was last written, as the list row shows it. */
    public final String date;

    public CaptureItem(File file, long size, int count) {
        this.file = file;
        this.size = size;
        this.count = count;
        this.date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(file.lastModified()));
    }
}
