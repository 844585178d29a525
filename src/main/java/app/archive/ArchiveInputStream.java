/*
 * Streams the data of an ArchiveReader session's current entry as a java.io.InputStream.
 * fillBuffer calls Archive.readData into a 64 KB direct buffer only after the heap chunk is used
 * up, then copies those bytes into chunk and resets position and limit. Both read methods serve
 * bytes from chunk. Reaching the end of the data, or a failed read, sets endOfData and clears the
 * session's entryDataPending flag. close asks the session to skip the pending data only if the end
 * of the data was never reached.
 */
package app.archive;

import kotlin.jvm.internal.Intrinsics;

import app.format.PatchSupport;

/// Streams the current entry's decoded data, read from libarchive through a 64 KB direct
/// buffer.
public final class ArchiveInputStream extends java.io.InputStream {
    public final ArchiveReader session;
    public final java.nio.ByteBuffer buffer;
    /// An on-heap copy of the last chunk read into [buffer].
    public final byte[] chunk;
    public boolean closed;
    public boolean endOfData;
    /**
     * position and limit index into chunk; when position equals limit the chunk is used up and the
     * next read refills it.
     */
    public int position;
    public int limit;

    public ArchiveInputStream(ArchiveReader session) {
        super();
        Intrinsics.checkNotNullParameter(session, "session");
        this.session = session;
        java.nio.ByteBuffer allocateDirect = java.nio.ByteBuffer.allocateDirect(65536);
        Intrinsics.checkNotNullExpressionValue(allocateDirect, "allocateDirect(...)");
        this.buffer = allocateDirect;
        chunk = new byte[65536];
    }

    @Override
    public final int read() throws java.io.IOException {
        boolean fillBuffer = this.fillBuffer();
        // Masking with 255 turns a stored byte such as -1 into 255, so -1 still means end of
        // stream.
        return !fillBuffer ? -1 : this.chunk[this.position++] & 255;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws java.io.IOException {
        Intrinsics.checkNotNullParameter(b, "b");
        if (len == 0) return 0;
        boolean fillBuffer = this.fillBuffer();
        if (!fillBuffer) return -1;
        // A call returns at most what is left in the current chunk, so a short count is normal;
        // for example, len 100000 against a full chunk returns 65536.
        int count = Math.min(len, this.limit - this.position);
        System.arraycopy(this.chunk, this.position, b, off, count);
        this.position += count;
        return count;
    }

    @Override
    public final void close() throws java.io.IOException {
        if (this.closed) {
            return;
        }
        this.closed = true;
        // Skips only when data is still unread; once endOfData is set, the session's
        // entryDataPending has already been cleared.
        if (!this.endOfData) {
            this.session.skipPendingData();
        }
    }

    public final boolean fillBuffer() throws java.io.IOException {
        if (this.closed) {
            return false;
        }
        if (this.position < this.limit) {
            return true;
        }
        if (this.endOfData) {
            return false;
        }
        this.buffer.clear();
        try {
            me.zhanghai.android.libarchive.Archive.readData(this.session.handle, this.buffer);
        } catch (Throwable error) {
            // Marks the stream as ended before rethrowing, so later reads return -1 instead of
            // repeating the failed read.
            this.endOfData = true;
            this.session.entryDataPending = false;
            throw PatchSupport.toArchiveError("cannot read " + this.session.currentPath, error);
        }
        int pos = this.buffer.position();
        // A read that puts no bytes into the buffer counts as the end of the entry.
        if (pos <= 0) {
            this.endOfData = true;
            this.session.entryDataPending = false;
            return false;
        }
        this.position = 0;
        this.limit = pos;
        // flip sets the buffer's limit to the bytes just written, so get copies exactly pos bytes
        // into chunk.
        this.buffer.flip();
        this.buffer.get(this.chunk, 0, pos);
        return true;
    }
}
