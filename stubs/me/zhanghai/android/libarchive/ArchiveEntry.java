// Stand-in for the android-libarchive library's ArchiveEntry (me.zhanghai.android.libarchive): reads
// the header fields of the entry handle that Archive.readNextHeader returned. The library's native
// part cannot load on the JVM; see Archive.
package me.zhanghai.android.libarchive;

public final class ArchiveEntry {
    /** File type of a directory entry (S_IFDIR). */
    static final int DIRECTORY = 0040000;
    /** File type of a regular file entry (S_IFREG). */
    static final int REGULAR_FILE = 0100000;

    /** The stat fields the callers read. */
    public static final class Stat {
        public long stSize;
    }

    /** One entry header: its path, whether it is a directory, and its size (-1 when not recorded). */
    static final class Header {
        final String path;
        final boolean directory;
        final long size;

        Header(String path, boolean directory, long size) {
            this.path = path;
            this.directory = directory;
            this.size = size;
        }
    }

    private ArchiveEntry() {
    }

    public static String pathnameUtf8(long entry) {
        Header header = Archive.header(entry);
        return header != null ? header.path : null;
    }

    public static int filetype(long entry) {
        Header header = Archive.header(entry);
        return header != null && header.directory ? DIRECTORY : REGULAR_FILE;
    }

    public static boolean sizeIsSet(long entry) {
        Header header = Archive.header(entry);
        return header != null && header.size >= 0;
    }

    public static long size(long entry) {
        Header header = Archive.header(entry);
        return header != null && header.size >= 0 ? header.size : 0L;
    }

    public static Stat stat(long entry) {
        Stat stat = new Stat();
        stat.stSize = size(entry);
        return stat;
    }
}
