/*
 * Feeds every byte written into a SHA-256 MessageDigest while also copying bytes into a buffer
 * until it holds 36. Both write paths use the same cap, so after a stream is copied in, the full
 * digest and the leading bytes can both be read from the public fields.
 */
package app.archive;

import kotlin.collections.ArraysKt;
import app.util.Checks;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.jetbrains.annotations.NotNull;

/** A sink that SHA-256-digests every byte written and keeps only the first
 * 36 bytes. */
public final class HeaderDigestOutputStream extends OutputStream {
    
    /**
     * Created in the field initializer, which is why the empty constructor declares
     * NoSuchAlgorithmException.
     */
    public final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public void write(int b) {
        byte value = (byte) b;
        digest.update(value);
        // Once 36 bytes are buffered, remaining is zero or less, and further bytes go only to the
        // digest.
        int remaining = 36 - buffer.size();
        if (remaining > 0) {
            buffer.write(new byte[]{value}, 0, Math.min(remaining, 1));
        }
    }

    @Override
    public void write(@NotNull byte[] b, int off, int len) {
        Checks.checkNotNullParameter(b, "b");
        digest.update(b, off, len);
        // The slice is copied so the cap applies from its start; e.g. with 30 bytes already
        // buffered, a 10-byte write buffers 6 of them and digests all 10.
        byte[] chunk = ArraysKt.copyOfRange(b, off, off + len);
        int remaining = 36 - buffer.size();
        if (remaining > 0) {
            buffer.write(chunk, 0, Math.min(remaining, chunk.length));
        }
    }

    public HeaderDigestOutputStream() throws NoSuchAlgorithmException {
    }
}
