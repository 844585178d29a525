/*
 * A CandidateResult that carries only a skip reason string. Equality and hashing follow the reason
 * text alone, so two skips with the same wording count as the same value, e.g. in a set.
 */
package app.archive;

import app.util.Checks;
import org.jetbrains.annotations.NotNull;

/** Classification result: an item skipped for the given reason. */
public final class SkipItem implements CandidateResult {
    @NotNull
    public final String reason;

    public SkipItem(@NotNull String reason) {
        // The reason is checked before it is stored, and hashCode later calls reason.hashCode()
        // directly.
        Checks.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    @NotNull
    public String toString() {
        return "Skip(reason=" + this.reason + ")";
    }

    @Override
    public int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof SkipItem)) {
            return false;
        } else {
            SkipItem that = (SkipItem) o;
            // The reason comparison is the only test after the type check.
            return Checks.areEqual(this.reason, that.reason);
        }
    }
}
