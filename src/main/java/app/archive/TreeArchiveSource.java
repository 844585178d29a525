package app.archive;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import lombok.Getter;

/// An [ArchiveSource] over a user-picked folder tree (`ACTION_OPEN_DOCUMENT_TREE` URI). Reads
/// documents in place, walking the tree once per [ArchiveSource.openEntryReader] call; every
/// [EntryWalker.openStream] call opens a fresh stream.
public final class TreeArchiveSource implements ArchiveSource {

  public final Context context;

  /// Display name of the picked folder.
  @Getter
  public final String name;

  /// Not known up front; always 0.
  @Getter
  private final long totalSize = 0;

  /// The tree root; the walker starts from it.
  public final G.a_2 rootDocument;

  @Getter
  public final ArchiveFormat format = ArchiveFormat.FOLDER;

  @Getter
  public final int partCount = 1;

  public TreeArchiveSource(
      @NonNull Context context, @NonNull Uri treeUri, String displayName) {
    this.context = context;
    this.name = displayName;
    // The root is resolved once, here, so every walker starts from the same rootDocument.
    this.rootDocument = G.a_2.a(context, treeUri);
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
