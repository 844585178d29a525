/*
 * An immutable value holding a File, a byte count and an optional error text, compared and hashed
 * by all three fields so equal contents behave the same as map keys.
 */
package app.ui2;

import app.prefs.HashStringUtils;

import java.io.File;
import kotlin.jvm.internal.Intrinsics;

public final class InstallDone {
    public final File zipFile;
    public final long bytes;
    public final String error;

    public InstallDone(File zipFile, long bytes, String error) {
        this.zipFile = zipFile;
        this.bytes = bytes;
        this.error = error;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InstallDone)) return false;
        InstallDone that = (InstallDone) o;
        if (!Intrinsics.areEqual(zipFile, that.zipFile)) return false;
        if (bytes != that.bytes) return false;
        return Intrinsics.areEqual(error, that.error);
    }

    @Override
    public final int hashCode() {
        // The file's hash times 31 (or 0 when the file is null) is combined with bytes through
        // combineLongHash. The error's hash, or 0 when the error is null, is added last.
        int r = HashStringUtils.combineLongHash(bytes, (zipFile == null ? 0 : zipFile.hashCode()) * 31, 31);
        return r + (error == null ? 0 : error.hashCode());
    }

    @Override
    public final String toString() {
        return "Done(zip=" + zipFile + ", bytes=" + bytes + ", error=" + error + ")";
    }
}
