/*
 * Holds header values read from a save payload: version, header size, payload size, player and
 * team counts, a reserved value and a kind value. All fields are primitives, so equals compares by
 * value with no null cases, and hashCode folds the seven fields in declaration order, each step
 * multiplying the running total by 31.
 */
package app.archive;

import app.prefs.HashStringUtils;

public final class SavePayload {
    public final int version;
    public final int headerSize;
    /**
     * The only long field; every other header value is an int.
     */
    public final long payloadSize;
    public final int players;
    public final int teams;
    public final int reserved;
    public final int kind;

    public SavePayload(int version, int headerSize, long payloadSize,
                       int players, int teams, int reserved, int kind) {
        this.version = version;
        this.headerSize = headerSize;
        this.payloadSize = payloadSize;
        this.players = players;
        this.teams = teams;
        this.reserved = reserved;
        this.kind = kind;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof SavePayload))
            return false;
        SavePayload otherPayload = (SavePayload) other;
        if (this.version != otherPayload.version)
            return false;
        if (this.headerSize != otherPayload.headerSize)
            return false;
        if (this.payloadSize != otherPayload.payloadSize)
            return false;
        if (this.players != otherPayload.players)
            return false;
        if (this.teams != otherPayload.teams)
            return false;
        if (this.reserved != otherPayload.reserved)
            return false;
        if (this.kind != otherPayload.kind)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so a version of 3 starts res at 3 before the
        // multiply by 31.
        int res = Integer.hashCode(this.version);
        res = HashStringUtils.hashInt(this.headerSize, res * 31, 31);
        res = HashStringUtils.hashLong(this.payloadSize, res, 31);
        res = HashStringUtils.hashInt(this.players, res, 31);
        res = HashStringUtils.hashInt(this.teams, res, 31);
        res = HashStringUtils.hashInt(this.reserved, res, 31);
        return res + Integer.hashCode(this.kind);
    }

    @Override
    public String toString() {
        // toString prints reserved and kind under the labels field0x14 and kindByte, so log output
        // uses those names rather than the field names.
        return "SavePayload(version=" + this.version + ", headerSize=" + this.headerSize
                + ", payloadSize=" + this.payloadSize + ", players=" + this.players
                + ", teams=" + this.teams + ", field0x14=" + this.reserved
                + ", kindByte=" + this.kind + ")";
    }
}
