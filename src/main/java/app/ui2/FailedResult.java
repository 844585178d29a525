/*
 * Import outcome for a failed run that carries a detail message, compared null-aware in equals and
 * used directly for hashing.
 */
package app.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class FailedResult extends ImportResult {
    public final String detail;

    public FailedResult(String str) {
        this.detail = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FailedResult)) {
            return false;
        }
        // Equal details give equal results, and they also give equal hashes.
        return Intrinsics.areEqual(this.detail, ((FailedResult) obj).detail);
    }

    public final int hashCode() {
        return this.detail.hashCode();
    }

    public final String toString() {
        return "Failed(detail=" + this.detail + ")";
    }
}
