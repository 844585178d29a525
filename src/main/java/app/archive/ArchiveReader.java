/*
 * Wraps one libarchive read handle as a forward-only entry reader. The constructor enables every
 * filter and format, adds a non-empty passphrase, and opens either a list of file names or a
 * content URI's file descriptor. Each next() call marks the previously returned stream closed,
 * skips any unread data of the previous file entry, and advances to the next header with a
 * non-empty normalized path. openStream() is valid only between next() returning a file entry and
 * the following next() or close(). The entryDataPending flag and currentStream are the state these
 * calls share.
 */
package app.archive;

import android.content.ContentResolver;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.zhanghai.android.libarchive.Archive;
import me.zhanghai.android.libarchive.ArchiveEntry;

import app.format.PatchSupport;

/**
 * A libarchive read session: opens a container once, streams its entries in
 * stream order, and decompresses only the entry currently open.
 *
 * The constructor opens the archive; `close()` skips any unread entry data and
 * frees the native handle and the file descriptor.
 */
public final class ArchiveReader implements ArchiveEntryReader {
    /**
     * The request this session reads; its path appears in open and read error messages.
     */
    public final ArchiveRequest source;

    /**
     * Native handle, assigned before any step that can fail, so close() can free it even when
     * opening fails.
     */
    public final long handle;
    /**
     * Descriptor opened for a URI input; stays null for a name-list input and is closed last by
     * close().
     */
    public ParcelFileDescriptor descriptor;
    /**
     * Set once by close(); after that next() returns null and openStream() throws.
     */
    public boolean closed;

    /**
     * The stream last returned by openStream(); next() and close() set its closed flag before
     * moving the handle on.
     */
    public ArchiveInputStream currentStream;
    /**
     * Normalized path of the entry next() last returned, used only in the skip error message.
     */
    public String currentPath = "";

    /** True after `next()` positions on a file entry and before it is skipped. */
    public boolean entryDataPending;

    /** Opens the archive. */
    public ArchiveReader(ArchiveRequest source) throws ArchiveException {
        long h;

        this.source = source;
        currentPath = "";

        h = Archive.readNew();
        this.handle = h;
        try {
            Archive.readSupportFilterAll(h);
            Archive.readSupportFormatAll(h);
            String passphrase = source.passphrase;
            if (passphrase != null) {
                // An empty passphrase counts as none, so no passphrase is added to the handle.
                if (passphrase.length() <= 0) {
                    passphrase = null;
                }
                if (passphrase != null) {
                    Archive.readAddPassphrase(h, passphrase.getBytes(StandardCharsets.UTF_8));
                }
            }
            ArchiveInput input = source.input;
            if (input instanceof NameListSource) {
                List names = ((NameListSource) input).names;
                ArrayList arrayList = new ArrayList<>(names.size());
                Iterator iterator = names.iterator();
                while (iterator.hasNext()) {
                    arrayList.add(((String) iterator.next()).getBytes(StandardCharsets.UTF_8));
                }
                // Names are passed as UTF-8 byte arrays, with a read block size of 1048576 bytes
                // (1 MiB).
                Archive.readOpenFileNames(h, (byte[][]) arrayList.toArray(new byte[0][0]), 1048576L);
            } else if (input instanceof UriSource) {
                Context context = source.context;
                ContentResolver contentResolver = context != null ? context.getContentResolver() : null;
                ParcelFileDescriptor pfd = contentResolver != null ? contentResolver.openFileDescriptor(((UriSource) input).uri, "r") : null;
                if (pfd == null) {
                    throw new ArchiveException("cannot open " + ((UriSource) input).uri, ArchiveErrorCode.IO, null);
                }
                // Stored before the native open so that a failure below still gets the descriptor
                // closed by close().
                this.descriptor = pfd;
                try {
                    // Rewinds the descriptor to offset 0 so libarchive starts at the beginning of
                    // the file even if it was read before; a failed seek is ignored and the open
                    // goes ahead.
                    Os.lseek(pfd.getFileDescriptor(), 0L, OsConstants.SEEK_SET);
                } catch (Throwable ignored) {}
                Archive.readOpenFd(h, pfd.getFd(), 1048576L);
            } else {
                // Any other input type is rejected; like every failure in this block, it is
                // wrapped by the catch below.
                throw new IllegalStateException();
            }
        } catch (Throwable th) {
            // Frees the handle and any descriptor before rethrowing, so a failed constructor
            // leaves nothing open.
            close();
            throw PatchSupport.toArchiveError("cannot open " + source.path, th);
        }
    }

    public final void skipPendingData() throws ArchiveException {
        if (!this.entryDataPending) {
            return;
        }
        // Cleared before the skip, so a failed skip is not retried by a later next() or close().
        this.entryDataPending = false;
        try {
            Archive.readDataSkip(this.handle);
        } catch (Throwable th) {
            throw PatchSupport.toArchiveError("cannot skip " + this.currentPath, th);
        }
    }

    @Override
    public final InputStream openStream() throws ArchiveException {
        if (this.closed) {
            throw new ArchiveException("session is closed", ArchiveErrorCode.IO, null);
        }
        // Also rejects directories, because next() leaves the flag false for them, so a directory
        // entry has no stream.
        if (!this.entryDataPending) {
            throw new ArchiveException("open() called before next()", ArchiveErrorCode.IO, null);
        }
        ArchiveInputStream archiveInputStream = new ArchiveInputStream(this);
        this.currentStream = archiveInputStream;
        return archiveInputStream;
    }

    @Override
    public final PatchSourceEntry next() throws ArchiveException {
        long entry;
        Long validSize;

        long archive = this.handle;
        boolean wasClosed = this.closed;
        Long positiveSize = null;
        if (wasClosed) {
            return null;
        }
        ArchiveInputStream archiveInputStream = this.currentStream;
        if (archiveInputStream != null) {
            // Marking the old stream closed keeps it from reading data that now belongs to the
            // next entry.
            archiveInputStream.closed = true;
        }
        this.currentStream = null;
        // Unread data of the previous file entry must be skipped before libarchive can read the
        // next header.
        if (this.entryDataPending) {
            skipPendingData();
        }
        while (true) {
            try {
                entry = Archive.readNextHeader(archive);
            } catch (Throwable th) {
                throw PatchSupport.toArchiveError("cannot read the next entry of " + this.source.path, th);
            }
            // A zero entry pointer means the end of the archive.
            if (entry == 0) {
                return null;
            }
            String pathnameUtf8 = ArchiveEntry.pathnameUtf8(entry);
            if (pathnameUtf8 == null) {
                pathnameUtf8 = "";
            }
            String normalizePath = PatchSupport.normalizePath(pathnameUtf8);
            // Entries whose path normalizes to empty are not returned; their data is skipped
            // below, ignoring skip errors, and the loop reads the next header.
            if (normalizePath.length() != 0) {
                // 16384 is the directory file type (S_IFDIR).
                boolean isDirectory = ArchiveEntry.filetype(entry) == 16384 || pathnameUtf8.endsWith("/");
                long entrySize = 0;
                if (!isDirectory) {
                    long statSize;
                    try {
                        statSize = ArchiveEntry.stat(entry).stSize;
                    } catch (Throwable th2) {
                        statSize = -1L;
                    }
                    // The size comes from stat when positive, otherwise from the header size when
                    // set and positive, otherwise -1 for unknown. For example, a stat failure
                    // gives -1, then a set size of 0 is not positive, so the entry reports -1.
                    // Directories report 0.
                    if (statSize > 0) {
                        entrySize = statSize;
                    } else {
                        if (ArchiveEntry.sizeIsSet(entry)) {
                            long size = ArchiveEntry.size(entry);
                            if (size > 0) {
                                positiveSize = size;
                            }
                            validSize = positiveSize;
                        } else {
                            validSize = null;
                        }
                        entrySize = validSize != null ? validSize : -1L;
                    }
                }
                this.currentPath = normalizePath;
                // Only file entries have data to skip or stream, so directories leave the flag
                // false.
                this.entryDataPending = !isDirectory;
                return new PatchSourceEntry(normalizePath, entrySize, isDirectory, null);
            }
            try {
                Archive.readDataSkip(archive);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public final void close() {
        long archive = this.handle;
        // Repeated calls do nothing.
        if (this.closed) {
            return;
        }
        this.closed = true;
        ArchiveInputStream archiveInputStream = this.currentStream;
        if (archiveInputStream != null) {
            archiveInputStream.closed = true;
        }
        this.currentStream = null;
        try {
            // Pending data is skipped before readClose, then readFree releases the handle and the
            // descriptor is closed last; each step swallows its own errors so the later steps
            // still run.
            if (this.entryDataPending) {
                Archive.readDataSkip(archive);
            }
        } catch (Throwable ignored) {}
        this.entryDataPending = false;
        try {
            Archive.readClose(archive);
        } catch (Throwable ignored2) {}
        try {
            Archive.readFree(archive);
        } catch (Throwable ignored3) {}
        try {
            ParcelFileDescriptor pfd = this.descriptor;
            if (pfd != null) {
                pfd.close();
            }
        } catch (Throwable ignored4) {}
        this.descriptor = null;
    }
}
