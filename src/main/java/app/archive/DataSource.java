package app.archive;

import java.io.IOException;

/** Random-access reads out of a container. */
public interface DataSource {
    /** The container's size in bytes. */
    public long length();

    /** Reads `size` bytes starting at `offset`. */
    public byte[] readAt(long offset, int size) throws IOException;
}
