/*
 * Immutable result for a cancelled install that holds only the restored flag, so equality and
 * hashing depend on that flag alone.
 */
package app.install;

public final class Cancelled extends InstallResult {
    public final boolean restored;

    public Cancelled(boolean restored) {
        this.restored = restored;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Cancelled)) {
            return false;
        }
        if (this.restored != ((Cancelled) other).restored) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.restored) * 31 + 476588369;
    }

    @Override
    public final String toString() {
        // The detail text is fixed, so every instance prints detail=cancelled.
        return "Cancelled(restored=" + this.restored + ", detail=cancelled)";
    }
}
