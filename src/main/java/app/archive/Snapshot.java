/*
 * Pairs the installed data state with storage facts, stamped with builtAt and an optional error
 * message. SnapshotLoader compares builtAt with System.currentTimeMillis, so it is a wall-clock
 * time in milliseconds and drives the cache freshness check. equals covers all four fields;
 * hashCode needs a non-null state but counts a null storage or error as 0.
 */
package app.archive;

import app.ui2.InstalledDataState;
import app.prefs.HashStringUtils;
import app.util.Checks;

// Combined install state + storage facts.
public final class Snapshot {
    public final InstalledDataState state;
    public final StorageFacts storage;
    /**
     * Wall-clock milliseconds when the snapshot was built; a snapshot younger than 2000 ms counts
     * as fresh in SnapshotLoader.request.
     */
    public final long builtAt;
    public final String error;

    public Snapshot(InstalledDataState state, StorageFacts storage,
                    long builtAt, String error) {
        this.state = state;
        this.storage = storage;
        this.builtAt = builtAt;
        this.error = error;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Snapshot))
            return false;
        Snapshot otherSnapshot = (Snapshot) other;
        if (!Checks.areEqual(this.state, otherSnapshot.state))
            return false;
        if (!Checks.areEqual(this.storage, otherSnapshot.storage))
            return false;
        if (this.builtAt != otherSnapshot.builtAt)
            return false;
        if (!Checks.areEqual(this.error, otherSnapshot.error))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // state is dereferenced directly, so hashing needs a non-null state even though equals
        // tolerates null.
        int res = this.state.hashCode() * 31;
        res = (res + (this.storage == null ? 0 : this.storage.hashCode())) * 31;
        res = HashStringUtils.hashLong(this.builtAt, res, 31);
        return res + (this.error != null ? this.error.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Snapshot(state=" + this.state + ", storage=" + this.storage
                + ", builtAt=" + this.builtAt + ", error=" + this.error + ")";
    }
}
