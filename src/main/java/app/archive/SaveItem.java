/*
 * Wraps a save slot as a CandidateResult. Two items are equal when their slots are the same
 * reference, the hash is the slot's own hash, and toString labels the value Save.
 */
package app.archive;

import org.jetbrains.annotations.NotNull;

/** Classification result: a save for the given slot. */
public final class SaveItem implements CandidateResult {
    public final DirectoryKind slot;

    public SaveItem(@NotNull DirectoryKind slot) {
        this.slot = slot;
    }

    @Override
    @NotNull
    public String toString() {
        return "Save(slot=" + this.slot + ")";
    }

    @Override
    public int hashCode() {
        return this.slot.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof SaveItem)) {
            return false;
        } else {
            SaveItem that = (SaveItem) o;
            // A reference check on slot is the only comparison, which matches the hash taken from
            // the slot alone.
            if (this.slot != that.slot) {
                return false;
            }
            return true;
        }
    }
}
