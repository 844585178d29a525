/*
 * Pairs a RecoveryReport with an install id and a count of discarded staging bytes. equals and
 * hashCode use all three values.
 */
package app.install;

import app.util.Checks;

public final class RecoveryOutcome {
    public final long discardedStagingBytes;
    public final String installId;
    public final RecoveryReport report;

    /**
     * None of the arguments is null-checked. installId may be null, but hashCode dereferences
     * report.
     */
    public RecoveryOutcome(RecoveryReport report, String installId, long discardedStagingBytes) {
        this.report = report;
        this.installId = installId;
        this.discardedStagingBytes = discardedStagingBytes;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecoveryOutcome)) {
            return false;
        }
        // report and installId are compared through Checks.areEqual, and the byte count with ==.
        RecoveryOutcome otherOutcome = (RecoveryOutcome) obj;
        return Checks.areEqual(this.report, otherOutcome.report) && Checks.areEqual(this.installId, otherOutcome.installId) && this.discardedStagingBytes == otherOutcome.discardedStagingBytes;
    }

    public final int hashCode() {
        int hashCode = this.report.hashCode() * 31;
        String str = this.installId;
        // A null installId adds 0. For example, with report hash r, id hash i and byte count b,
        // the result is (r*31 + i)*31 + Long.hashCode(b).
        return Long.hashCode(this.discardedStagingBytes) + ((hashCode + (str == null ? 0 : str.hashCode())) * 31);
    }

    public final String toString() {
        return "RecoveryOutcome(report=" + this.report + ", installId=" + this.installId + ", discardedStagingBytes=" + this.discardedStagingBytes + ")";
    }
}
