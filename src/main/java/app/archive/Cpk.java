/*
 * Wraps one CpkCandidate as a CandidateResult with value semantics: equality, hashing and the text
 * form all come from the wrapped candidate, so two Cpk results match exactly when their candidates
 * do.
 */
package app.archive;

import app.util.Checks;
import org.jetbrains.annotations.NotNull;

/** Classification result: a CPK candidate. */
public final class Cpk implements CandidateResult {
    public final CpkCandidate candidate;

    public Cpk(@NotNull CpkCandidate candidate) {
        this.candidate = candidate;
    }

    @Override
    @NotNull
    public String toString() {
        return "Cpk(candidate=" + this.candidate + ")";
    }

    @Override
    public int hashCode() {
        // Reusing the candidate's hash keeps hashCode consistent with equals, which compares
        // nothing but the candidate.
        return this.candidate.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Cpk)) {
            return false;
        } else {
            Cpk that = (Cpk) o;
            if (!Checks.areEqual(this.candidate, that.candidate)) {
                return false;
            }
            return true;
        }
    }
}
