/*
 * Value holder for one edited-data entry. equals and hashCode both cover all eight fields, so two
 * entries match only when every field matches.
 */
package app.ui2;

import app.prefs.HashStringUtils;
import kotlin.jvm.internal.Intrinsics;

/** One edited-data entry: its name, date, counts, size and file. */
public final class EditedData {
    public final String name;
    public final String date;
    public final int players;
    public final int teams;
    public final long bytes;
    public final boolean complete;
    public final String fileName;
    public final int version;

    public EditedData(String name, String date, int players, int teams, long bytes,
            boolean complete, String fileName, int version) {
        this.name = name;
        this.date = date;
        this.players = players;
        this.teams = teams;
        this.bytes = bytes;
        this.complete = complete;
        this.fileName = fileName;
        this.version = version;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof EditedData)) {
            return false;
        }
        EditedData that = (EditedData) other;
        // Compares strings with null-tolerant equality and compares numbers and the flag by value.
        // Hashing uses the same eight fields, so equal entries always get equal hashes.
        return Intrinsics.areEqual(this.name, that.name)
                && Intrinsics.areEqual(this.date, that.date)
                && this.players == that.players
                && this.teams == that.teams
                && this.bytes == that.bytes
                && this.complete == that.complete
                && Intrinsics.areEqual(this.fileName, that.fileName)
                && this.version == that.version;
    }

    @Override
    public final int hashCode() {
        // Folds the eight fields with multiplier 31 through the HashStringUtils helpers, in
        // declaration order, ending with version. The first step calls name.hashCode() directly,
        // so hashing needs a non-null name. The other string fields go through the helpers
        // instead.
        int result = this.name.hashCode() * 31;
        result = HashStringUtils.hashString(this.date, result, 31);
        result = HashStringUtils.hashInt(this.players, result, 31);
        result = HashStringUtils.hashInt(this.teams, result, 31);
        result = HashStringUtils.hashBoolean(HashStringUtils.hashLong(this.bytes, result, 31), 31, this.complete);
        result = HashStringUtils.hashString(this.fileName, result, 31);
        return Integer.hashCode(this.version) + result;
    }

    @Override
    public final String toString() {
        return "EditedData(name=" + this.name + ", date=" + this.date + ", players=" + this.players
                + ", teams=" + this.teams + ", bytes=" + this.bytes + ", complete=" + this.complete
                + ", fileName=" + this.fileName + ", version=" + this.version + ")";
    }
}
