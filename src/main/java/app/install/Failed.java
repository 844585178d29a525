/*
 * Immutable failure result pairing a FailureKind with a message and a restored flag; all three
 * take part in equals, hashCode and toString.
 */
package app.install;

import java.util.Objects;

public final class Failed extends InstallResult {
    public final FailureKind failure;
    public final String message;
    public final boolean restored;

    public Failed(FailureKind failure, String message, boolean restored) {
        this.failure = failure;
        this.message = message;
        this.restored = restored;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Failed)) {
            return false;
        }
        Failed failed = (Failed) other;
        // FailureKind constants compare by identity and messages compare by content, so two
        // results built separately with the same text are equal.
        if (this.failure != failed.failure || !Objects.equals(this.message, failed.message) || this.restored != failed.restored) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines kind, message and flag in that order with multiplier 31, matching the fields
        // equals checks.
        int result = (this.failure.hashCode() * 31 + this.message.hashCode()) * 31;
        return Boolean.hashCode(this.restored) + result;
    }

    @Override
    public final String toString() {
        return "Failed(failure=" + this.failure + ", message=" + this.message + ", restored=" + this.restored + ")";
    }
}
