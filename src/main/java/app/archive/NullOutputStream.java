/*
 * An OutputStream whose writes do nothing; the bulk write only rejects a null array.
 */
package app.archive;

import kotlin.jvm.internal.Intrinsics;

import java.io.OutputStream;

/// A sink that discards its bytes.
public final class NullOutputStream extends OutputStream {
    @Override
    public final void write(byte[] b, int off, int len) {
        Intrinsics.checkNotNullParameter(b, "b");
    }

    @Override
    public final void write(int b) {}
}
