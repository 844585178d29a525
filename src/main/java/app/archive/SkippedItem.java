/*
 * An immutable record of an entry left out, holding its path, size and a reason string. Path and
 * reason are checked for null on construction. Equality, hashing and toString cover all three
 * fields.
 */
package app.archive;

import kotlin.jvm.internal.Intrinsics;

/// An entry that was left out, with its path, size and the reason.
public final class SkippedItem {
    public final String path;
    public final long size;

    public final String reason;

    public SkippedItem(String path, long size, String reason) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.path = path;
        this.size = size;
        this.reason = reason;
    }

    public String toString() {
        return "SkippedItem(path=" + path + ", size=" + this.size + ", reason=" + this.reason + ")";
    }

    public int hashCode() {
        // Folds path, size and reason with multiplier 31 in the same order equals compares them,
        // so equal items hash equally.
        return (((this.path.hashCode() * 31) + Long.hashCode(this.size)) * 31) + this.reason.hashCode();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SkippedItem)) {
            return false;
        }
        SkippedItem rhs = (SkippedItem) other;
        if (Intrinsics.areEqual(this.path, rhs.path) && this.size == rhs.size && Intrinsics.areEqual(this.reason, rhs.reason)) {
            return true;
        }
        return false;
    }
}
