/*
 * Declares a closeable reader that steps through archive entries with next and opens input
 * streams, reporting failures as ArchiveException.
 */
package app.archive;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.InputStream;

public interface ArchiveEntryReader extends Closeable {
    InputStream openStream() throws ArchiveException, FileNotFoundException;
    PatchSourceEntry next() throws ArchiveException;
}
