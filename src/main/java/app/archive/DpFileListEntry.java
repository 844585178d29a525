/*
 * Holds one DPFILELIST entry as four ints (index, priority, unknown0, unknown1) and a name, all
 * compared and hashed by value.
 */
package app.archive;

import app.util.Checks;
import org.jetbrains.annotations.NotNull;

/** One entry of a DPFILELIST. */
public final class DpFileListEntry {
    public final int index;
    public final int priority;
    public final int unknown0;
    public final int unknown1;
    public final String name;

    public DpFileListEntry(int index, int priority, int unknown0, int unknown1, String name) {
        this.index = index;
        this.priority = priority;
        this.unknown0 = unknown0;
        this.unknown1 = unknown1;
        this.name = name;
    }

    @Override
    @NotNull
    public String toString() {
        return "DpFileListEntry(index=" + this.index + ", priority=" + this.priority + ", unknown0="
                + this.unknown0 + ", unknown1=" + this.unknown1 + ", name=" + this.name + ")";
    }

    @Override
    public int hashCode() {
        // Nested form of the 31-fold; e.g. index 1, priority 2, both unknowns 0 give ((33 * 31 +
        // 0) * 31 + 0) * 31 = 983103, and the name's hash is then added; name must be non-null
        // here.
        int result = ((((Integer.hashCode(this.index) * 31 + Integer.hashCode(this.priority)) * 31
                + Integer.hashCode(this.unknown0)) * 31 + Integer.hashCode(this.unknown1)) * 31)
                + this.name.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DpFileListEntry)) {
            return false;
        } else {
            DpFileListEntry that = (DpFileListEntry) o;
            // Ints are compared first and stop early; name is compared last through
            // Checks.areEqual.
            if (this.index != that.index) {
                return false;
            } else if (this.priority != that.priority) {
                return false;
            } else if (this.unknown0 != that.unknown0) {
                return false;
            } else if (this.unknown1 != that.unknown1) {
                return false;
            } else if (!Checks.areEqual(this.name, that.name)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
