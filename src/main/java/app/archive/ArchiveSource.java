/*
 * Describes an opened archive input, which may span several parts, by format, name and total size,
 * and opens entry readers over it; the short default methods forward to the getters.
 */
package app.archive;

import java.io.Closeable;

public interface ArchiveSource extends Closeable {
    ArchiveFormat getFormat();
    int getPartCount();
    String getName();
    long getTotalSize();
    ArchiveEntryReader openEntryReader() throws ArchiveException;

    // The names GameSupport.scanPatch reads them under.
    default String name() { return getName(); }

    default ArchiveFormat format() { return getFormat(); }

    default long size() { return getTotalSize(); }
}
