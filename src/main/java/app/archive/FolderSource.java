/*
 * Presents a directory of loose files as an ArchiveSource with format FOLDER. The constructor
 * throws ArchiveException with code IO when the path is not a directory, and otherwise fixes the
 * name, the format and a part count of 1. The reported total size is 0, close does nothing, and
 * each openEntryReader call gives a new EntryWalker over this source.
 */
package app.archive;

import java.io.File;
import org.jetbrains.annotations.NotNull;

/**
 * A folder of loose files, read as a patch source. Its name is the folder's
 * name, or "PATCH" when that is empty; entries are listed by [openEntryReader].
 */
public final class FolderSource implements ArchiveSource {
    
    public final File folder;
    
    @NotNull
    public final String name;
    
    @NotNull
    public final ArchiveFormat kind;
    
    /**
     * Returned by getPartCount; the constructor is the only place that sets it, always to 1.
     */
    public final int formatVersion;

    @Override
    @NotNull
    public ArchiveFormat getFormat() {
        return this.kind;
    }

    @Override
    public long getTotalSize() {
        // No size is computed for a folder, so callers get 0 whatever the folder holds.
        return 0L;
    }

    @Override
    public int getPartCount() {
        return this.formatVersion;
    }

    @Override
    @NotNull
    public String getName() {
        return this.name;
    }

    public FolderSource(@NotNull File folder) throws ArchiveException {
        this.folder = folder;
        if (!this.folder.isDirectory()) {
            throw new ArchiveException("not a folder: " + this.folder.getPath(), ArchiveErrorCode.IO, null);
        } else {
            String folderName = this.folder.getName();
            // File.getName() is empty for a path with no name part, such as the file system root.
            this.name = folderName.length() == 0 ? "PATCH" : folderName;
            this.kind = ArchiveFormat.FOLDER;
            this.formatVersion = 1;
        }
    }

    @Override
    public void close() {
    }

    @Override
    @NotNull
    public ArchiveEntryReader openEntryReader() {
        return new EntryWalker(this);
    }
}
