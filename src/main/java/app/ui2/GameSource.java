/*
 * Immutable value for a candidate game source: a file, whether it is a folder, and a byte count.
 * equals, hashCode and toString all use these same three fields, so two sources match only when
 * all three agree.
 */
package app.ui2;

import app.prefs.HashStringUtils;

import java.io.File;

public final class GameSource {
    public final File file;
    public final boolean folder;
    public final long bytes;

    public GameSource(File file, boolean z, long j) {
        this.file = file;
        this.folder = z;
        this.bytes = j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GameSource)) {
            return false;
        }
        GameSource gameSource = (GameSource) obj;
        // file is dereferenced without a null check, so a null file makes equals and hashCode
        // throw.
        if (!this.file.equals(gameSource.file)) {
            return false;
        }
        if (this.folder != gameSource.folder) {
            return false;
        }
        return this.bytes == gameSource.bytes;
    }

    @Override
    public final int hashCode() {
        // Multiplies the file hash by 31, mixes in the folder flag through
        // HashStringUtils.hashBoolean, then adds Long.hashCode of bytes; it uses only the fields
        // equals compares, so equal sources hash alike.
        int hashBoolean = HashStringUtils.hashBoolean(31 * this.file.hashCode(), 31, this.folder);
        return Long.hashCode(this.bytes) + hashBoolean;
    }

    @Override
    public final String toString() {
        File w = this.file;
        boolean z = this.folder;
        long j = this.bytes;
        StringBuilder sb = new StringBuilder("GameSource(file=");
        sb.append(w);
        sb.append(", isFolder=");
        sb.append(z);
        sb.append(", bytes=");
        sb.append(j);
        sb.append(")");
        return sb.toString();
    }
}
