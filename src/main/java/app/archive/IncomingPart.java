/*
 * A value describing one received part by its name, an optional content Uri or File, and its byte
 * size. Equality and hashing cover all four fields.
 */
package app.archive;

import kotlin.jvm.internal.Intrinsics;

import android.net.Uri;

/// A received part: its name, a content uri or a file, and its size.
public final class IncomingPart {
    public final String name;

    /**
     * May be null; equals compares uri and file null-safely, and hashCode and toString handle null
     * values.
     */
    public final Uri uri;

    public final java.io.File file;

    public final long size;

    public IncomingPart(String name, Uri uri, java.io.File file, long size) {
        this.name = name;
        this.uri = uri;
        this.file = file;
        this.size = size;
    }

    public java.lang.String toString() {
        return "IncomingPart(name=" + name + ", uri=" + String.valueOf(uri) + ", file=" + String.valueOf(file) + ", size=" + String.valueOf(size) + ")";
    }

    /**
     * Folds the fields in declaration order with multiplier 31 and uses 0 for a null uri or file,
     * so it agrees with equals.
     */
    public int hashCode() {
        int result = name.hashCode();
        result = result * 31 + (uri == null ? 0 : uri.hashCode());
        result = result * 31 + (file == null ? 0 : file.hashCode());
        result = result * 31 + Long.hashCode(size);
        return result;
    }

    public boolean equals(java.lang.Object other) {
        if (this == other) return true;
        if (!(other instanceof IncomingPart)) return false;
        IncomingPart rhs = (IncomingPart) other;
        if (!Intrinsics.areEqual(name, rhs.name)) return false;
        if (!Intrinsics.areEqual(uri, rhs.uri)) return false;
        if (!Intrinsics.areEqual(file, rhs.file)) return false;
        if (size != rhs.size) return false;
        return true;
    }

}
