package app.archive;

import java.io.Closeable;

/**
 * Closeable: whoever obtains a source must close it when done.
 */
public interface ArchiveSource extends Closeable {
    ArchiveFormat getFormat();
    int getPartCount();
    String getName();
    long getTotalSize();
    ArchiveEntryReader openEntryReader() throws ArchiveException;
}
