/*
 * Serves byte ranges from an open RandomAccessFile through the DataSource interface. The file
 * length is read once at construction, and every readAt checks the requested range against that
 * cached value before seeking. Out-of-range requests and reads that end early both surface as
 * StfsException with ErrorKind.TRUNCATED.
 */
package app.archive;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import org.jetbrains.annotations.NotNull;

/** A [DataSource] over an open [RandomAccessFile]. */
public final class FileDataSource implements DataSource {
    public final RandomAccessFile file;
    public final long length;

    public FileDataSource(@NotNull RandomAccessFile file) throws IOException {
        this.file = file;
        this.length = file.length();
    }

    @Override
    public long length() {
        return this.length;
    }

    @Override
    @NotNull
    public byte[] readAt(long offset, int length) throws IOException {
        // Rejects a negative offset, a negative length, or any range past the cached length before
        // touching the file; e.g. offset 0x100 with 0x20 bytes on a 0x110-byte file ends at 0x120
        // and throws.
        if (offset < 0L || length < 0 || offset + (long) length > this.length) {
            throw new StfsException("short read at 0x" + Long.toString(offset, 16)
                    + " (" + length + " bytes requested, 0x" + Long.toString(this.length, 16) + " package size)",
                    ErrorKind.TRUNCATED, null);
        } else {
            byte[] buf = new byte[length];

            try {
                this.file.seek(offset);
                // readFully either fills all of buf or throws EOFException, so a returned array
                // always has exactly the requested length.
                this.file.readFully(buf);
                return buf;
            } catch (EOFException cause) {
                throw new StfsException("short read at 0x" + Long.toString(offset, 16)
                        + " (" + length + " bytes requested)", ErrorKind.TRUNCATED, cause);
            }
        }
    }
}
