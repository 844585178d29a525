/*
 * Wraps a FileOutputStream in a 1 MiB BufferedOutputStream and checks the cancel flag before every
 * write. When the flag's create() yields true, it throws CancelledException. After each write it
 * passes the byte count and a fixed detail string to ProgressTracker.addBytes, which checks its
 * own flag again. Close flushes first and then closes the buffer.
 */
package app.install;

import app.util.Checks;

import app.ui2.StartupTask;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/** Buffered file output that checks for cancellation and reports progress on each write. */
public final class CancellableOutputStream extends FilterOutputStream {
    public final ProgressTracker tracker;
    public final String detail;
    public final StartupTask cancelFlag;

    @Override // java.io.OutputStream
    public final void write(int value) throws IOException {
        // The check runs before the byte reaches the buffer, so a cancelled write adds nothing to
        // the output or to the progress total.
        if (((Boolean) this.cancelFlag.create()).booleanValue()) {
            throw new CancelledException();
        }
        this.out.write(value);
        // Progress counts bytes accepted by the buffer, not bytes already on disk.
        this.tracker.addBytes(1L, this.detail);
    }

    public CancellableOutputStream(FileOutputStream fileOutputStream, ProgressTracker progressTracker, String detail, StartupTask startupTask) {
        // The buffer is 1048576 bytes, which is 1 MiB, so most writes stay in memory until the
        // buffer fills, flush is called or the stream is closed.
        super(new BufferedOutputStream(fileOutputStream, 1048576));
        this.tracker = progressTracker;
        this.detail = detail;
        this.cancelFlag = startupTask;
    }

    @Override // java.io.OutputStream, java.io.Flushable
    public final void flush() throws IOException {
        this.out.flush();
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        // The finally block makes sure the underlying stream is closed even when the flush throws,
        // and the flush exception still propagates.
        try {
            this.out.flush();
        } finally {
            this.out.close();
        }
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public final void write(byte[] b4, int offset, int length) throws IOException {
        // The null check comes before the cancellation check, so a null array fails with the null
        // error even after cancellation.
        Checks.checkNotNull(b4, "b");
        if (((Boolean) this.cancelFlag.create()).booleanValue()) {
            throw new CancelledException();
        }
        this.out.write(b4, offset, length);
        // It reports the requested length, not b4.length, so writing 100 bytes out of a 4096-byte
        // array adds 100.
        this.tracker.addBytes(length, this.detail);
    }
}
