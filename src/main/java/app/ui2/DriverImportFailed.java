/*
 * Result variant for a driver import that failed, carrying a non-null reason text. Two failures
 * are equal when their reasons are equal, and the hash is the reason's hash.
 */
package app.ui2;

import app.util.Checks;

public final class DriverImportFailed extends GameSupport {
    public final String reason;

    public DriverImportFailed(String reason) {
        // A null reason is rejected at construction, which lets hashCode call reason.hashCode
        // without a check.
        Checks.checkParameterIsNotNull(reason, "reason");
        this.reason = reason;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof DriverImportFailed) && Checks.areEqual(this.reason, ((DriverImportFailed) obj).reason);
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Failed(reason=" + this.reason + ")";
    }
}
