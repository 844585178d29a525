/*
 * Import outcome for a cancelled run that carries a detail message; two instances are equal when
 * their details compare equal under null-aware equality.
 */
package app.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class CancelledResult extends ImportResult {
    public final String detail;

    public CancelledResult(String str) {
        this.detail = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CancelledResult)) {
            return false;
        }
        return Intrinsics.areEqual(this.detail, ((CancelledResult) obj).detail);
    }

    /**
     * The hash is the detail's own hash, so equal details hash alike.
     */
    public final int hashCode() {
        return this.detail.hashCode();
    }

    public final String toString() {
        return "Cancelled(detail=" + this.detail + ")";
    }
}
