/*
 * Passes every write through to a wrapped OutputStream and keeps a running total of the bytes
 * handed to it in bytesWritten.
 */
package app.ui2;

import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class CountingOutputStream extends OutputStream {
    public final OutputStream out;
    public long bytesWritten;

    public CountingOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public final void write(int b) throws IOException {
        out.write(b);
        // The count rises only after the wrapped write returns, so a write that throws leaves the
        // total unchanged.
        bytesWritten += 1;
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        Intrinsics.checkNotNullParameter(b, "b");
        out.write(b, off, len);
        bytesWritten += len;
    }

    @Override
    public final void flush() throws IOException {
        out.flush();
    }

    @Override
    public final void close() throws IOException {
        // Closing only flushes. The wrapped stream stays open, and whoever owns it must close it.
        flush();
    }
}
