package app.archive;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import files.FileIO;

/**
 * An archive opened through libarchive, given either as a list of file names
 * ([NameListSource]) or as a content URI that is read through its file
 * descriptor. Owns temporary files that it deletes on close.
 */
public final class ArchiveRequest implements ArchiveSource {

    public final Context context;
    public final ArchiveInput input;

    /** The archive's name, also used in error messages. */
    public final String path;

    @Override
    public String getName() {
        return this.path;
    }

    public final ArchiveFormat format;
    public final long size;

    /** How many parts back the source. */
    public final int flags;

    @Override
    public int getPartCount() {
        return this.flags;
    }

    public final String passphrase;
    public final List tempFiles;

    public ArchiveRequest(
            Context context,
            ArchiveInput input,
            String path,
            ArchiveFormat format,
            long size,
            int flags,
            String passphrase,
            List tempFiles
    ) {
        this.context = context;
        this.input = input;
        this.path = path;
        this.format = format;
        this.size = size;
        this.flags = flags;
        this.passphrase = passphrase;
        this.tempFiles = tempFiles;
    }

    @Override
    public ArchiveFormat getFormat() {
        return format;
    }

    @Override
    public long getTotalSize() {
        return size;
    }

    /**
     * Once set, no new readers can be opened. Readers already handed out are not closed by
     * close().
     */
    public boolean closed;

    /**
     * Each call opens a separate libarchive session over the same input, which starts at the first
     * entry.
     */
    @Override
    public ArchiveEntryReader openEntryReader() throws ArchiveException {
        if (closed) {
            throw new ArchiveException("source is closed", ArchiveErrorCode.IO, null);
        }
        return new ArchiveReader(this);
    }

    /** Deletes the temporary files this source owns. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before deleting, so a second close() does nothing even if some deletions failed.
        closed = true;
        Iterator it = tempFiles.iterator();
        while (it.hasNext()) {
            try {
                // A failed deletion is ignored, and the remaining files are still tried.
                FileIO.deleteRecursively((File) it.next());
            } catch (Throwable ignored) {
            }
        }
    }
}
