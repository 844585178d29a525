/*
 * Import outcome for an interrupted run that carries an optional detail message.
 */
package app.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class InterruptedResult extends ImportResult {
    public final String detail;

    public InterruptedResult(String str) {
        this.detail = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InterruptedResult)) {
            return false;
        }
        return Intrinsics.areEqual(this.detail, ((InterruptedResult) obj).detail);
    }

    public final int hashCode() {
        // A null detail hashes to 0 and equals compares null-aware, so two results without a
        // detail are equal.
        return this.detail == null ? 0 : this.detail.hashCode();
    }

    public final String toString() {
        return "Interrupted(detail=" + this.detail + ")";
    }
}
