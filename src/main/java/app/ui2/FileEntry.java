/*
 * Value holder for one file in a listing: its path, size in bytes, modification time, presence
 * status and a note. Equality, hashing and text output cover all five fields.
 */
package app.ui2;

import app.util.Checks;
import app.prefs.HashStringUtils;

public final class FileEntry {

    public final String path;

    public final long bytes;

    public final long mtime;

    public final PresenceState status;

    public final String note;

    public FileEntry(String path, long bytes, long mtime, PresenceState status) {
        // Shorthand that uses an empty note.
        this(path, bytes, mtime, status, "");
    }

    public FileEntry(String path2, long bytes2, long mtime2, PresenceState status2, String note2) {
        // Only path and note are checked; status is stored as given.
        Checks.checkNotNullParameter(path2, "path");
        Checks.checkNotNullParameter(note2, "note");
        this.path = path2;
        this.bytes = bytes2;
        this.mtime = mtime2;
        this.status = status2;
        this.note = note2;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileEntry)) {
            return false;
        }
        FileEntry fileEntry = (FileEntry) other;
        if (!Checks.areEqual(this.path, fileEntry.path)) {
            return false;
        }
        if (this.bytes != fileEntry.bytes) {
            return false;
        }
        if (this.mtime != fileEntry.mtime) {
            return false;
        }
        // status is compared by reference, not through equals.
        if (this.status != fileEntry.status) {
            return false;
        }
        if (!Checks.areEqual(this.note, fileEntry.note)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds path, bytes, mtime and status in that order with factor 31, then adds the note's
        // hash last without a multiply.
        return this.note.hashCode() + ((this.status.hashCode() + HashStringUtils.hashLong(this.mtime, HashStringUtils.hashLong(this.bytes, this.path.hashCode() * 31, 31), 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Entry(path=" + this.path + ", bytes=" + this.bytes + ", mtime=" + this.mtime + ", status=" + this.status + ", note=" + this.note + ")";
    }
}
