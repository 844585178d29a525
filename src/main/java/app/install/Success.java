/*
 * Immutable success result holding the installed slots, a byte count and the BackupAction taken;
 * all three define equality, hash and text.
 */
package app.install;

import java.util.List;
import java.util.Objects;

public final class Success extends InstallResult {
    public final BackupAction backup;
    public final long bytes;
    public final List slots;

    /**
     * Arguments are slots, bytes, then backup action.
     */
    public Success(List list, long j, BackupAction backupAction) {
        this.slots = list;
        this.bytes = j;
        this.backup = backupAction;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Success)) {
            return false;
        }
        Success success = (Success) obj;
        // Slot lists compare element by element, so two results with the same slots in a different
        // order are not equal.
        if (!Objects.equals(this.slots, success.slots)) {
            return false;
        }
        if (this.bytes == success.bytes && this.backup == success.backup) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int result = (this.slots.hashCode() * 31 + Long.hashCode(this.bytes)) * 31;
        return this.backup.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Success(slots=" + this.slots + ", bytes=" + this.bytes + ", backup=" + this.backup + ")";
    }
}
