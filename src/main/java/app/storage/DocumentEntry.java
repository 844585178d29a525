package app.storage;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * One file of a picked game folder, read once from its DocumentFile: where to open it, its name
 * and its size.
 */
public final class DocumentEntry {
    public final Uri uri;
    private final String name;
    private final long size;

    public DocumentEntry(DocumentFile file) {
        this.uri = file.getUri();
        this.name = file.getName();
        this.size = file.length();
    }

    public final String name() {
        return name;
    }

    public final long size() {
        return size;
    }
}
