/*
 * Immutable value for one entry found in a patch source: its path, size, directory flag and an
 * optional backing File. Equality compares all four fields, and hashCode mixes the same fields in
 * the same order through the HashStringUtils helpers, so equal entries always hash alike.
 */
package app.archive;

import java.io.File;

import app.prefs.HashStringUtils;
import app.util.Checks;

public final class PatchSourceEntry {
    public final String getPath()
    {
        return path;
    }

    public final long getSize()
    {
        return size;
    }

    /**
     * path() and size() return the same fields as getPath and getSize; both forms exist so either
     * accessor style can read them.
     */
    public final String path() { return path; }

    public final long size() { return size; }

    public final String path;
    public final long size;
    public final boolean isDirectory;
    /**
     * May be null: equals compares it with Checks.areEqual, and hashCode counts a null file as 0.
     */
    public final File file;

    public PatchSourceEntry(String path, long size, boolean isDirectory, File file) {
        this.path = path;
        this.size = size;
        this.isDirectory = isDirectory;
        this.file = file;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof PatchSourceEntry))
            return false;
        PatchSourceEntry otherEntry = (PatchSourceEntry) other;
        if (!Checks.areEqual(this.path, otherEntry.path))
            return false;
        if (this.size != otherEntry.size)
            return false;
        if (this.isDirectory != otherEntry.isDirectory)
            return false;
        if (!Checks.areEqual(this.file, otherEntry.file))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // hashCode calls path.hashCode directly, so it needs a non-null path, while equals accepts
        // null paths.
        int res = this.path.hashCode() * 31;
        res = HashStringUtils.hashLong(this.size, res, 31);
        res = HashStringUtils.hashBoolean(res, 31, this.isDirectory);
        return res + (this.file == null ? 0 : this.file.hashCode());
    }

    @Override
    public String toString() {
        return "PatchSourceEntry(path=" + this.path + ", size=" + this.size
                + ", isDirectory=" + this.isDirectory + ", file=" + this.file + ")";
    }
}
