/*
 * Wraps a DpCandidate as a CandidateResult. Equality and hashing delegate to the candidate, and
 * toString labels the value DpFileList rather than by its class name.
 */
package app.archive;

import app.util.Checks;
import org.jetbrains.annotations.NotNull;

/** Classification result: a DPFILELIST candidate. */
public final class DpFileListItem implements CandidateResult {
    public final DpCandidate candidate;

    public DpFileListItem(@NotNull DpCandidate candidate) {
        this.candidate = candidate;
    }

    @Override
    @NotNull
    public String toString() {
        return "DpFileList(candidate=" + this.candidate + ")";
    }

    @Override
    public int hashCode() {
        // Same hash as the wrapped candidate, consistent with equals, which compares only the
        // candidate.
        return this.candidate.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DpFileListItem)) {
            return false;
        } else {
            DpFileListItem that = (DpFileListItem) o;
            if (!Checks.areEqual(this.candidate, that.candidate)) {
                return false;
            }
            return true;
        }
    }
}
