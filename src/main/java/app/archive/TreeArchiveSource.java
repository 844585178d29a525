package app.archive;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import androidx.documentfile.provider.DocumentFile;

/// An [ArchiveSource] over a user-picked folder tree (`ACTION_OPEN_DOCUMENT_TREE` URI). Reads
/// documents in place, walking the tree once per [ArchiveSource.openEntryReader] call; every
/// [EntryWalker.openStream] call opens a fresh stream.
public final class TreeArchiveSource implements ArchiveSource {

  public final Context context;

  /// Display name of the picked folder.
  public final String name;

  /// Not known up front; always 0.
  private final long totalSize = 0;

  /// The tree root; the walker starts from it.
  public final DocumentFile rootDocument;

  public final ArchiveFormat format = ArchiveFormat.FOLDER;

  public final int partCount = 1;

  public TreeArchiveSource(
      @NonNull Context context, @NonNull Uri treeUri, String displayName) {
    this.context = context;
    this.name = displayName;
    // The root is resolved once, here, so every walker starts from the same rootDocument.
    this.rootDocument = DocumentFile.fromTreeUri(context, treeUri);
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final long getTotalSize() {
    return totalSize;
  }

  @Override
  public final ArchiveFormat getFormat() {
    return format;
  }

  @Override
  public final int getPartCount() {
    return partCount;
  }

  @Override
  public final void close() {}

  @Override
  public final ArchiveEntryReader openEntryReader() {
    // Each call gets a new walker with its own queue and visited set, so readers never share
    // progress.
    return new EntryWalker(this);
  }
}
