/*
 * Holds one immutable journal entry: its Outcome, phase, message, slots, timing values, process
 * id, progress counters, selection and plan sizes. The constructor rejects a null phase, message,
 * slots, file, policy or sourceKind, but lets state, installId and selection through as null.
 * equals and hashCode both cover all 23 fields in the same order, so two records are equal only
 * when every field matches.
 */
package app.install;

import app.util.Checks;

import app.prefs.HashStringUtils;

import java.util.List;

public final class JournalRecord {
    /**
     * Each primitive field is compared with != in equals and folded into hashCode, so a difference
     * in any single counter makes two records unequal.
     */
    public final long bytes;
    public final int dpEntries;
    public final long dpBytes;
    public final long durationMs;
    public final long finishedAt;
    public final String file;
    public final String installId;
    public final String message;
    public final InstallPhase phase;
    public final int planCpk;
    public final long planBytes;
    public final long pid;
    public final int percent;
    public final String policy;
    public final long processedBytes;
    public final String selection;
    public final String sourceKind;
    public final long startedAt;
    /**
     * An enum value, so equals compares it by identity.
     */
    public final Outcome state;
    /**
     * A raw List, so equality and hashing rely on the elements' own equals and hashCode.
     */
    public final List slots;
    public final long timestamp;
    public final long totalBytes;
    public final long updatedAt;

    public JournalRecord(Outcome state, InstallPhase phase, String message, List slots, long bytes, long timestamp, String installId, long startedAt, long updatedAt, long finishedAt, long durationMs, long pid, int percent, long processedBytes, long totalBytes, String file, String policy, String selection, String sourceKind, int planCpk, long planBytes, long dpBytes, int dpEntries) {
        // Only these six references are checked here; state, installId and selection are stored
        // unchecked and may be null.
        Checks.checkNotNull(phase, "phase");
        Checks.checkNotNull(message, "message");
        Checks.checkNotNull(slots, "slots");
        Checks.checkNotNull(file, "file");
        Checks.checkNotNull(policy, "policy");
        Checks.checkNotNull(sourceKind, "sourceKind");
        // The fields are assigned directly, so the record keeps the caller's slots list instead of
        // a copy of it.
        this.state = state;
        this.phase = phase;
        this.message = message;
        this.slots = slots;
        this.bytes = bytes;
        this.timestamp = timestamp;
        this.installId = installId;
        this.startedAt = startedAt;
        this.updatedAt = updatedAt;
        this.finishedAt = finishedAt;
        this.durationMs = durationMs;
        this.pid = pid;
        this.percent = percent;
        this.processedBytes = processedBytes;
        this.totalBytes = totalBytes;
        this.file = file;
        this.policy = policy;
        this.selection = selection;
        this.sourceKind = sourceKind;
        this.planCpk = planCpk;
        this.planBytes = planBytes;
        this.dpBytes = dpBytes;
        this.dpEntries = dpEntries;
    }

    /**
     * The same instance returns true before any field is compared, and any object that is not a
     * JournalRecord, including null, returns false.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JournalRecord)) {
            return false;
        }
        JournalRecord otherRecord = (JournalRecord) obj;
        // Enum fields are compared by reference, other references through Checks.areEqual, and
        // numbers with !=. The first mismatch short-circuits the whole expression to false.
        return !(this.state != otherRecord.state || this.phase != otherRecord.phase || !Checks.areEqual(this.message, otherRecord.message) || !Checks.areEqual(this.slots, otherRecord.slots) || this.bytes != otherRecord.bytes || this.timestamp != otherRecord.timestamp || !Checks.areEqual(this.installId, otherRecord.installId) || this.startedAt != otherRecord.startedAt || this.updatedAt != otherRecord.updatedAt || this.finishedAt != otherRecord.finishedAt || this.durationMs != otherRecord.durationMs || this.pid != otherRecord.pid || this.percent != otherRecord.percent || this.processedBytes != otherRecord.processedBytes || this.totalBytes != otherRecord.totalBytes || !Checks.areEqual(this.file, otherRecord.file) || !Checks.areEqual(this.policy, otherRecord.policy) || !Checks.areEqual(this.selection, otherRecord.selection) || !Checks.areEqual(this.sourceKind, otherRecord.sourceKind) || this.planCpk != otherRecord.planCpk || this.planBytes != otherRecord.planBytes || this.dpBytes != otherRecord.dpBytes || this.dpEntries != otherRecord.dpEntries);
    }

    public final int hashCode() {
        // Seeds the hash from state and phase, each step multiplying by 31, and then mixes in
        // message through HashStringUtils.hashString.
        int hash = HashStringUtils.hashString(this.message, ((this.state.hashCode() * 31) + this.phase.hashCode()) * 31, 31);
        // Each HashStringUtils call takes the running value and 31, working from the innermost
        // call outward in the same field order as equals. Slots is added before the
        // multiplication, and Integer.hashCode(dpEntries) is added last with no multiplication.
        return Integer.hashCode(this.dpEntries) + HashStringUtils.hashLong(this.dpBytes, HashStringUtils.hashLong(this.planBytes, HashStringUtils.hashInt(this.planCpk, HashStringUtils.hashString(this.sourceKind, HashStringUtils.hashString(this.selection, HashStringUtils.hashString(this.policy, HashStringUtils.hashString(this.file, HashStringUtils.hashLong(this.totalBytes, HashStringUtils.hashLong(this.processedBytes, HashStringUtils.hashInt(this.percent, HashStringUtils.hashLong(this.pid, HashStringUtils.hashLong(this.durationMs, HashStringUtils.hashLong(this.finishedAt, HashStringUtils.hashLong(this.updatedAt, HashStringUtils.hashLong(this.startedAt, HashStringUtils.hashString(this.installId, HashStringUtils.hashLong(this.timestamp, HashStringUtils.hashLong(this.bytes, (hash + this.slots.hashCode()) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31);
    }

    /**
     * The label is "Record" rather than the class name, and the fields are printed in constructor
     * order. Null references appear as "null".
     */
    public final String toString() {
        long timestamp = this.timestamp;
        long startedAt = this.startedAt;
        return "Record(state=" + this.state + ", phase=" + this.phase + ", message=" + this.message + ", slots=" + this.slots + ", bytes=" + this.bytes + ", timestamp=" + timestamp + ", installId=" + this.installId + ", startedAt=" + startedAt + ", updatedAt=" + this.updatedAt + ", finishedAt=" + this.finishedAt + ", durationMs=" + this.durationMs + ", pid=" + this.pid + ", percent=" + this.percent + ", processedBytes=" + this.processedBytes + ", totalBytes=" + this.totalBytes + ", file=" + this.file + ", policy=" + this.policy + ", selection=" + this.selection + ", sourceKind=" + this.sourceKind + ", planCpk=" + this.planCpk + ", planBytes=" + this.planBytes + ", dpBytes=" + this.dpBytes + ", dpEntries=" + this.dpEntries + ")";
    }
}
