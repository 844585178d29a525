/*
 * Outcome of a recovery pass: a busy flag, restored slots, whether staging was discarded, whether
 * a committed install was kept, and a list of problems. needsAttention condenses the report into
 * one flag.
 */
package app.install;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class RecoveryReport {
    public final boolean busy;
    public final List restoredSlots;
    public final boolean discardedStaging;
    public final boolean committedInstallKept;
    public final List problems;

    // Each set bit of mask replaces the matching argument with its default.
    public RecoveryReport(boolean z, ArrayList list, boolean z2, boolean z3, ArrayList list2, int mask) {
        List restored = list;
        List problemList = list2;
        // Bits 1, 2, 4, 8 and 16 cover the five fields in that order, so mask 31 ignores every
        // argument and yields an empty report with all flags false, while mask 18 keeps only the
        // three flags.
        if ((mask & 1) != 0) {
            z = false;
        }
        if ((mask & 2) != 0) {
            // The defaults are immutable empty lists, unlike the ArrayList arguments.
            restored = Collections.emptyList();
        }
        if ((mask & 4) != 0) {
            z2 = false;
        }
        if ((mask & 8) != 0) {
            z3 = false;
        }
        if ((mask & 16) != 0) {
            problemList = Collections.emptyList();
        }
        this.busy = z;
        this.restoredSlots = restored;
        this.discardedStaging = z2;
        this.committedInstallKept = z3;
        this.problems = problemList;
    }

    public final boolean needsAttention() {
        // XOR with true negates isEmpty, so any restored slot, discarded staging or kept committed
        // install needs attention; busy and problems alone do not, and a report with only a
        // problem returns false.
        return (this.restoredSlots.isEmpty() ^ true) || this.discardedStaging || this.committedInstallKept;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecoveryReport)) {
            return false;
        }
        RecoveryReport recoveryReport = (RecoveryReport) other;
        if (this.busy != recoveryReport.busy || !Objects.equals(this.restoredSlots, recoveryReport.restoredSlots) || this.discardedStaging != recoveryReport.discardedStaging || this.committedInstallKept != recoveryReport.committedInstallKept || !Objects.equals(this.problems, recoveryReport.problems)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(this.busy) * 31;
        result = (this.restoredSlots.hashCode() + result) * 31;
        result = (result + Boolean.hashCode(this.discardedStaging)) * 31;
        result = (result + Boolean.hashCode(this.committedInstallKept)) * 31;
        return this.problems.hashCode() + result;
    }

    @Override
    public final String toString() {
        boolean z = this.busy;
        List list = this.restoredSlots;
        boolean z2 = this.discardedStaging;
        boolean z3 = this.committedInstallKept;
        List list2 = this.problems;
        StringBuilder sb = new StringBuilder("RecoveryReport(busy=");
        sb.append(z);
        sb.append(", restoredSlots=");
        sb.append(list);
        sb.append(", discardedStaging=");
        sb.append(z2);
        sb.append(", committedInstallKept=");
        sb.append(z3);
        sb.append(", problems=");
        sb.append(list2);
        sb.append(")");
        return sb.toString();
    }
}
