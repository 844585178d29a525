/*
 * Describes a save whose content was found more than once, given as its slot, its SHA-256 text,
 * the path kept as canonical and the list of other copy paths. The constructor passes slot, sha256
 * and canonicalPath to Checks.checkNotNullParameter and then stores all four values as given.
 * Equality and hashing cover all four fields, and copyPaths is compared as an ordered list.
 */
package app.archive;

import app.util.Checks;
import java.util.ArrayList;
import org.jetbrains.annotations.NotNull;

/** A save found more than once: one copy is canonical, the others are listed
 * as copy paths. */
public final class DuplicateSave {
    /** The save slot. */
    public final DirectoryKind slot;

    public final String sha256;

    @NotNull
    public final String canonicalPath;

    /**
     * Stored without a copy, so later changes the caller makes to this list show up in toString,
     * hashCode and equals.
     */
    public final ArrayList copyPaths;

    public DuplicateSave(
        @NotNull DirectoryKind slot,
        @NotNull String sha256,
        @NotNull String canonicalPath,
        ArrayList copyPaths
    ) {
        Checks.checkNotNullParameter(slot, "slot");
        Checks.checkNotNullParameter(sha256, "sha256");
        Checks.checkNotNullParameter(canonicalPath, "canonicalPath");

        this.slot = slot;
        this.sha256 = sha256;
        this.canonicalPath = canonicalPath;
        this.copyPaths = copyPaths;
    }

    @Override
    @NotNull
    public String toString() {
        return "DuplicateSave(slot=" + this.slot + ", sha256=" + this.sha256 + ", canonicalPath="
                + this.canonicalPath + ", copyPaths=" + this.copyPaths + ")";
    }

    @Override
    public int hashCode() {
        // Folds slot, sha256 and canonicalPath, each multiplied in by 31, and adds copyPaths last;
        // copyPaths must be non-null for this to work.
        int result = (this.slot.hashCode() * 31 + this.sha256.hashCode()) * 31;
        result = (result + this.canonicalPath.hashCode()) * 31;
        return result + this.copyPaths.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DuplicateSave)) {
            return false;
        } else {
            DuplicateSave that = (DuplicateSave) o;
            // slot is compared by reference, while the string fields go through Checks.areEqual.
            if (this.slot != that.slot) {
                return false;
            } else if (!Checks.areEqual(this.sha256, that.sha256)) {
                return false;
            } else if (!Checks.areEqual(this.canonicalPath, that.canonicalPath)) {
                return false;
            } else {
                // The last comparison is returned directly. List equality requires the same paths
                // in the same order.
                return this.copyPaths.equals(that.copyPaths);
            }
        }
    }
}
