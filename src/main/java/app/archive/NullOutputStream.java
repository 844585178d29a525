package app.archive;

import java.io.OutputStream;

/// A sink that discards its bytes.
public final class NullOutputStream extends OutputStream {
    /**
     * Discards the bytes; nothing is buffered, so flush and close have no work to do.
     */
    @Override
    public final void write(byte[] b, int off, int len) {
        h0.c.e(b, "b");
    }

    @Override
    public final void write(int b) {}
}
