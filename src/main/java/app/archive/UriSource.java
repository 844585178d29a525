package app.archive;

import android.net.Uri;

/// An archive input given by a content [Uri].
public final class UriSource implements ArchiveInput {
    /**
     * The content uri to open; it must not be null.
     */
    public final Uri uri;

    public UriSource(Uri uri) {
        h0.c.e(uri, "uri");
        this.uri = uri;
    }
}
