package app.archive;

import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import app.format.PatchSupport;
import app.ui2.SortComparator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.io.FilesKt;

/// Sequential walker over a folder or folder tree.
public final class EntryWalker implements ArchiveEntryReader {

  /// The document (tree mode) or file (folder mode) returned by the last next().
  public Object current;

  /// 0 walks a document tree, 1 walks a filesystem folder.
  public final int mode;

  public final ArchiveSource source;

  /// Pending work: (document, relative dir) pairs in tree mode, files in folder mode.
  public final ArrayDeque<Object> queue;

  /// Directories already listed, so cycles and aliases are walked only once.
  public final HashSet<String> visitedKeys;

  public EntryWalker(FolderSource source) {
    mode = 1;
    this.source = source;
    queue = new ArrayDeque<Object>();
    visitedKeys = new HashSet<String>();
    // Folder mode starts from the folder itself. It is listed like any directory and is never
    // returned as an entry.
    queue.addLast(source.folder);
  }

  public EntryWalker(TreeArchiveSource source) {
    mode = 0;
    this.source = source;
    queue = new ArrayDeque<Object>();
    visitedKeys = new HashSet<String>();
    queue.addLast(new Pair<DocumentFile, String>(source.rootDocument, ""));
  }

  @Override
  public final PatchSourceEntry next() throws ArchiveException {
    if (mode == 0) {
      // ---- Document tree ----
      DocumentFile entry;
      String rel;
      while (true) {
        // Children go to the back and work comes off the front, so the walk is breadth-first: one
        // level is finished before the next begins.
        if (queue.isEmpty()) return null;
        @SuppressWarnings("unchecked")
        var pair = (Pair<DocumentFile, String>) queue.removeFirst();
        entry = pair.getFirst();
        var dir = pair.getSecond();
        rel = entry.getName();
        // A document with no name is skipped together with everything beneath it.
        if (rel == null) continue;
        if (dir.length() != 0) rel = dir + "/" + rel;
        if (entry.isDirectory()) {
          // Reject cyclic / resolver-aliased duplicates by URI.
          Uri uri = entry.getUri();
          // A directory seen before is dropped without being listed again.
          if (visitedKeys.add(uri.toString())) {
            DocumentFile[] children;
            try {
              children = entry.listFiles();
            } catch (Throwable t) {
              // A listing failure ends the whole walk with an IO error. In folder mode, an
              // unlistable directory is skipped instead.
              throw new ArchiveException(
                  "cannot list " + uri + ": " + t.getMessage(), ArchiveErrorCode.IO, t);
            }
            DocumentFile[] sorted = children.clone();
            // Sorted so that entry order within a directory follows the comparator, not the
            // provider's listing order.
            Arrays.sort(sorted, new SortComparator(22));
            for (var child : sorted) {
              queue.addLast(new Pair<DocumentFile, String>(child, rel));
            }
          }
          continue;
        }
        // Documents without a MIME type are skipped.
        String mime = entry.getType();
        if (!"vnd.android.document/directory".equals(mime) && !TextUtils.isEmpty(mime)) {
          break;
        }
      }
      // current changes only when an entry is returned, so openStream reopens the entry most
      // recently handed out.
      current = entry;
      return new PatchSourceEntry(PatchSupport.normalizePath(rel), entry.length(), false, null);
    }

    // ---- Folder source ----
    File f;
    String norm;
    while (true) {
      if (queue.isEmpty()) return null;
      f = (File) queue.removeFirst();
      if (f.isDirectory()) {
        // Key directories by canonical path so symlink loops are listed once.
        String key;
        try {
          key = f.getCanonicalPath();
        } catch (Throwable t) {
          key = f.getPath();
        }
        if (visitedKeys.add(key)) {
          File[] children = f.listFiles();
          // listFiles() returns null when the directory cannot be read, and such a directory is
          // skipped.
          if (children == null) continue;
          File[] sorted = children.clone();
          Arrays.sort(sorted, new SortComparator(23));
          for (var child : sorted) {
            queue.addLast(child);
          }
        }
        continue;
      }
      // Other node types are ignored.
      if (!f.isFile()) continue;
      String rel;
      try {
        rel = FilesKt.relativeTo(f, ((FolderSource) source).folder).getPath();
      } catch (Throwable t) {
        rel = null;
      }
      // A file whose path cannot be made relative to the root is skipped.
      if (rel == null) continue;
      norm = PatchSupport.normalizePath(rel);
      // A file whose normalised relative path is empty is skipped.
      if (norm.length() != 0) break;
    }
    current = f;
    return new PatchSourceEntry(norm, f.length(), false, f);
  }

  // ---- Reading ----

  @Override
  public final InputStream openStream() throws ArchiveException, FileNotFoundException {
    if (mode == 0) {
      // DOCUMENT_TREE: a fresh document stream on every open.
      var e = (DocumentFile) current;
      if (e == null) {
        throw new ArchiveException("open() called before next()", ArchiveErrorCode.IO, null);
      }
      Uri uri = e.getUri();
      InputStream s;
      try {
        s = ((TreeArchiveSource) source).context.getContentResolver().openInputStream(uri);
      } catch (Throwable t) {
        throw new ArchiveException(
            "cannot read " + uri + ": " + t.getMessage(), ArchiveErrorCode.IO, t);
      }
      if (s == null)
        throw new ArchiveException(
            "cannot read " + uri + ": provider returned no stream", ArchiveErrorCode.IO, null);
      return new BufferedInputStream(s, 65536);
    }
    // Folder source: reopen the current file.
    var f = (File) current;
    if (f == null) {
      throw new ArchiveException("open() called before next()", ArchiveErrorCode.IO, null);
    }
    return new BufferedInputStream(new FileInputStream(f), 65536);
  }

  @Override
  public final void close() {
    // After close, openStream fails as if next() had never been called.
    current = null;
    queue.clear();
  }
}
