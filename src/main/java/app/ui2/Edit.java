/*
 * Backup list entry wrapping EditedData that exposes its name as the description, its date as the
 * label and its byte count as the total size. Equality and hashing delegate to the wrapped data,
 * so two entries are equal exactly when their data objects are equal.
 */
package app.ui2;

import app.util.Checks;

public final class Edit extends BackupItem {
    public final EditedData data;

    public Edit(EditedData editedData) {
        this.data = editedData;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof Edit) && Checks.areEqual(this.data, ((Edit) obj).data);
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // data must be non-null, since its hash is taken without a check.
        return this.data.hashCode();
    }

    @Override
    public final String getDescription() {
        return this.data.name;
    }

    @Override
    public final String getLabel() {
        return this.data.date;
    }

    @Override
    public final long getTotalBytes() {
        return this.data.bytes;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Edit(data=" + this.data + ")";
    }
}
