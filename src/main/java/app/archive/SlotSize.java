/*
 * An immutable pair of a byte total and a file count, compared by both fields.
 */
package app.archive;

/// A slot's size: total bytes, plus the file count it covers.
public final class SlotSize {
    /**
     * A shared zero value of 0 bytes over 0 files; one instance can be reused because its fields
     * are final.
     */
    public static final SlotSize EMPTY = new SlotSize(0, 0);

    public final long bytes;
    public final int files;

    public SlotSize(long bytes, int files) {
        this.bytes = bytes;
        this.files = files;
    }

    public String toString() {
        return "SlotSize(bytes=" + this.bytes + ", files=" + this.files + ")";
    }

    public int hashCode() {
        return (Long.hashCode(this.bytes) * 31) + Integer.hashCode(this.files);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SlotSize)) {
            return false;
        }
        SlotSize rhs = (SlotSize) other;
        if (this.bytes == rhs.bytes && this.files == rhs.files) {
            return true;
        }
        return false;
    }
}
