/*
 * Holds seven values describing a save as one immutable object, with equals, hashCode and toString
 * over all of them.
 */
package app.ui2;

import app.prefs.HashStringUtils;
import kotlin.jvm.internal.Intrinsics;

public final class SaveInfo {
    public final int version;
    public final int players;
    public final int teams;
    public final long bytes;
    public final String infName;
    public final boolean complete;
    public final long modified;

    /**
     * Values are stored as given, with no range checks; infName may be null.
     */
    public SaveInfo(int i, int i2, int i3, long j, String str, boolean z, long j2) {
        this.version = i;
        this.players = i2;
        this.teams = i3;
        this.bytes = j;
        this.infName = str;
        this.complete = z;
        this.modified = j2;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SaveInfo)) return false;
        SaveInfo other = (SaveInfo) obj;
        if (version != other.version) return false;
        if (players != other.players) return false;
        if (teams != other.teams) return false;
        if (bytes != other.bytes) return false;
        // infName is compared null-safely; all the other fields are primitives compared directly.
        if (!Intrinsics.areEqual(infName, other.infName)) return false;
        if (complete != other.complete) return false;
        return modified == other.modified;
    }

    @Override
    public int hashCode() {
        // Starts from version and folds in each later field through the HashStringUtils helpers
        // with multiplier 31; a null infName adds 0.
        int hc = Integer.hashCode(version);
        hc = HashStringUtils.hashInt(players, hc * 31, 31);
        hc = HashStringUtils.hashInt(teams, hc, 31);
        hc = HashStringUtils.hashLong(bytes, hc, 31);
        hc = HashStringUtils.hashBoolean((hc + (infName == null ? 0 : infName.hashCode())) * 31, 31, complete);
        return Long.hashCode(modified) + hc;
    }

    @Override
    public String toString() {
        return "SaveInfo(version=" + version + ", players=" + players + ", teams=" + teams + ", bytes=" + bytes + ", infName=" + infName + ", complete=" + complete + ", modified=" + modified + ")";
    }
}
