/*
 * An immutable snapshot of an install that is still running. It holds the id, start and update
 * times, process id, phase, percent, selection, policy, source kind, slots, plan counts and byte
 * counters, and the current file. The constructor requires installId, phase, policy, sourceKind
 * and slots to be non-null, while selection and file may be null. equals and hashCode walk all 17
 * fields in the same order.
 */
package app.install;

import app.util.Checks;

import app.prefs.HashStringUtils;

import java.util.List;

public final class RunningRecord {
    public final String file;
    public final String installId;
    public final InstallPhase phase;
    public final long pid;
    public final int percent;
    public final String policy;
    public final long processedBytes;
    public final String selection;
    public final long startedAt;
    public final String sourceKind;
    /**
     * Declared as Object even though the constructor takes a List, so code that reads it must cast
     * before using list operations.
     */
    public final Object slots;
    public final long totalBytes;
    public final long updatedAt;
    public final int planCpk;
    public final long planBytes;
    public final long dpBytes;
    public final int dpEntries;

    /**
     * The argument order differs from the field declaration order, so positional calls must follow
     * this signature.
     */
    public RunningRecord(String installId, long startedAt, long updatedAt, long pid, InstallPhase phase, int percent, String selection, String policy, String sourceKind, List slots, int planCpk, long planBytes, long dpBytes, int dpEntries, long processedBytes, long totalBytes, String file) {
        Checks.checkNotNull(installId, "installId");
        Checks.checkNotNull(phase, "phase");
        Checks.checkNotNull(policy, "policy");
        Checks.checkNotNull(sourceKind, "sourceKind");
        // The null checks cover only these five references. selection and file are stored without
        // a check.
        Checks.checkNotNull(slots, "slots");
        this.installId = installId;
        this.startedAt = startedAt;
        this.updatedAt = updatedAt;
        this.pid = pid;
        this.phase = phase;
        this.percent = percent;
        this.selection = selection;
        this.policy = policy;
        this.sourceKind = sourceKind;
        this.slots = slots;
        this.planCpk = planCpk;
        this.planBytes = planBytes;
        this.dpBytes = dpBytes;
        this.dpEntries = dpEntries;
        this.processedBytes = processedBytes;
        this.totalBytes = totalBytes;
        this.file = file;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RunningRecord)) {
            return false;
        }
        RunningRecord otherRunning = (RunningRecord) obj;
        // Reference fields other than phase go through Checks.areEqual, and phase uses
        // identity.
        return !(!Checks.areEqual(this.installId, otherRunning.installId) || this.startedAt != otherRunning.startedAt || this.updatedAt != otherRunning.updatedAt || this.pid != otherRunning.pid || this.phase != otherRunning.phase || this.percent != otherRunning.percent || !Checks.areEqual(this.selection, otherRunning.selection) || !Checks.areEqual(this.policy, otherRunning.policy) || !Checks.areEqual(this.sourceKind, otherRunning.sourceKind) || !Checks.areEqual(this.slots, otherRunning.slots) || this.planCpk != otherRunning.planCpk || this.planBytes != otherRunning.planBytes || this.dpBytes != otherRunning.dpBytes || this.dpEntries != otherRunning.dpEntries || this.processedBytes != otherRunning.processedBytes || this.totalBytes != otherRunning.totalBytes || !Checks.areEqual(this.file, otherRunning.file));
    }

    public final int hashCode() {
        // phase and slots are each added to the running value before the multiplication by 31, the
        // other fields go through the HashStringUtils helpers, and file is added last with no
        // multiplication. A null file adds 0.
        return (this.file == null ? 0 : this.file.hashCode()) + HashStringUtils.hashLong(this.totalBytes, HashStringUtils.hashLong(this.processedBytes, HashStringUtils.hashInt(this.dpEntries, HashStringUtils.hashLong(this.dpBytes, HashStringUtils.hashLong(this.planBytes, HashStringUtils.hashInt(this.planCpk, (HashStringUtils.hashString(this.sourceKind, HashStringUtils.hashString(this.policy, HashStringUtils.hashString(this.selection, HashStringUtils.hashInt(this.percent, (HashStringUtils.hashLong(this.pid, HashStringUtils.hashLong(this.updatedAt, HashStringUtils.hashLong(this.startedAt, this.installId.hashCode() * 31, 31), 31), 31) + this.phase.hashCode()) * 31, 31), 31), 31), 31) + this.slots.hashCode()) * 31, 31), 31), 31), 31), 31), 31);
    }

    /**
     * The label is "Running", and nullable fields print as "null".
     */
    public final String toString() {
        return "Running(installId=" + this.installId + ", startedAt=" + this.startedAt + ", updatedAt=" + this.updatedAt + ", pid=" + this.pid + ", phase=" + this.phase + ", percent=" + this.percent + ", selection=" + this.selection + ", policy=" + this.policy + ", sourceKind=" + this.sourceKind + ", slots=" + this.slots + ", planCpk=" + this.planCpk + ", planBytes=" + this.planBytes + ", dpBytes=" + this.dpBytes + ", dpEntries=" + this.dpEntries + ", processedBytes=" + this.processedBytes + ", totalBytes=" + this.totalBytes + ", file=" + this.file + ")";
    }
}
