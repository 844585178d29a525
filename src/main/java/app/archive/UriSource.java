package app.archive;

import kotlin.jvm.internal.Intrinsics;

import android.net.Uri;

/// An archive input given by a content [Uri].
public final class UriSource implements ArchiveInput {
    /**
     * The content uri to open; it must not be null.
     */
    public final Uri uri;

    public UriSource(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.uri = uri;
    }
}
