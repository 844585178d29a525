package app.archive;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;

import app.ui2.SortComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/// Helpers for importing archive parts: format detection, part selection, and staging copies
/// under the app cache.
public abstract class ArchiveFiles {

  /// Sniff an archive's format from its (display) name.
  public static final ArchiveFormat detectArchiveType(String name) {
    // Matching is by suffix and ignores case, so "Game.R00" counts as RAR, while "game.7z.001" and
    // "game.part1" come back UNKNOWN.
    var n = name.toLowerCase(Locale.US);
    if (n.endsWith(".zip")) return ArchiveFormat.ZIP;
    if (n.endsWith(".rar") || n.endsWith(".r00")) return ArchiveFormat.RAR;
    if (n.endsWith(".7z")) return ArchiveFormat.SEVEN_ZIP;
    return ArchiveFormat.UNKNOWN;
  }

  /// Copy the contents of a file descriptor into the import folder, under a filesystem-safe name,
  /// using a 1 MiB copy buffer. Free space is checked before anything is written.
  ///
  /// @throws ArchiveException if the copy needs more free space than is available.
  public static final File copyDescriptor(
      @NonNull ParcelFileDescriptor descriptor,
      @NonNull File dir,
      String name,
      long size)
      throws IOException, ArchiveException {
    var out = new File(dir, sanitizeFileName(name));
    // The space check runs before the output stream opens, so a refused copy creates no file on
    // disk.
    checkFreeSpace(dir, size);
    try (var inp =
            new BufferedInputStream(
                new FileInputStream(descriptor.getFileDescriptor()), 1024 * 1024);
        var o = new BufferedOutputStream(new FileOutputStream(out), 1024 * 1024)) {
      byte[] buffer = new byte[1024 * 1024];
      int read;
      // Copies until read() reports end of stream. size only feeds the space check, so the file
      // holds whatever the descriptor yields.
      while ((read = inp.read(buffer)) >= 0) {
        o.write(buffer, 0, read);
      }
    }
    return out;
  }

  /// Stream a URI (picked part) into the import folder, under a filesystem-safe name.
  ///
  /// @throws ArchiveException if accessing the URI fails or the copy needs more free space than
  ///   is available.
  public static final File copyPart(
      @NonNull Context ctx, @NonNull Uri uri, @NonNull File dir, String name, long size)
      throws IOException, ArchiveException {
    File out = new File(dir, sanitizeFileName(name));
    checkFreeSpace(dir, size);
    InputStream opened;
    // Any failure while opening the URI, runtime exceptions from the provider included, becomes an
    // IO ArchiveException.
    try {
      opened = ctx.getContentResolver().openInputStream(uri);
    } catch (Throwable t) {
      throw new ArchiveException(
          "cannot read " + name + ": " + t.getMessage(), ArchiveErrorCode.IO, t);
    }
    if (opened == null) {
      throw new ArchiveException(
          "cannot read " + name + ": provider returned no stream",
          ArchiveErrorCode.IO,
          null);
    }
    // The output file is created only once a stream is in hand, so a provider that returns no
    // stream leaves nothing behind.
    try (InputStream inp = opened;
        var o = new BufferedOutputStream(new FileOutputStream(out), 1024 * 1024)) {
      byte[] buffer = new byte[1024 * 1024];
      int read;
      while ((read = inp.read(buffer)) >= 0) {
        o.write(buffer, 0, read);
      }
    }
    return out;
  }

  /// Create a fresh folder for staged parts under the app cache. Each import gets a new
  /// timestamp+counter name, so two imports never share a folder.
  ///
  /// @throws ArchiveException if the folder cannot be created.
  public static final File createWorkDir(@NonNull Context ctx) throws ArchiveException {
    // Millisecond time plus a process-wide counter, so two calls in the same millisecond still get
    // different folders.
    File dir =
        new File(
            ctx.getCacheDir(),
            "import-parts/" + System.currentTimeMillis() + "-" + uniqueCounter.incrementAndGet());
    // mkdirs() also returns false when the folder already exists, so this fails only if no
    // directory is there afterwards.
    if (!dir.mkdirs() && !dir.isDirectory()) {
      throw new ArchiveException("cannot create " + dir.getPath(), ArchiveErrorCode.IO, null);
    }
    return dir;
  }

  /// Fail before a long copy when dir lacks room for the bytes plus a 16 MiB margin. If the free
  /// space cannot be read, the check passes.
  public static final void checkFreeSpace(@NonNull File dir, long bytesToCopy)
      throws ArchiveException {
    // A size of zero or less, as for an unknown length, skips the check entirely.
    if (bytesToCopy <= 0) return;
    long free;
    try {
      free = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
    } catch (Throwable t) {
      // An unreadable StatFs counts as unlimited space, so the copy goes ahead.
      free = Long.MAX_VALUE;
    }
    long margin = 16L * 1024L * 1024L;
    // For example, copying 1_000_000_000 bytes needs 1_016_777_216 free, which the message shows
    // as "1.02 GB".
    long required = margin + bytesToCopy;
    if (free < required)
      throw new ArchiveException(
          "the archive cannot be read in place; copying "
              + formatGigabytes(bytesToCopy)
              + " to "
              + dir.getPath()
              + " needs "
              + formatGigabytes(required)
              + " free, but only "
              + formatGigabytes(free)
              + " is available",
          ArchiveErrorCode.NOT_SEEKABLE,
          null);
  }

  /**
   * Decimal gigabytes (10^9 bytes) to two places: 1_500_000_000 gives "1.50 GB", and the 16 MiB
   * margin alone gives "0.02 GB".
   */
  public static final String formatGigabytes(long bytes) {
    return String.format(Locale.US, "%.2f GB", bytes / 1_000_000_000.0);
  }

  /// Pick which parts the open should actually use -- and if the list alone is wrong (a gap in a
  /// RAR, two RARs, an orphan numeric volume), throw a clear error now, before anything opens or
  /// any space is spent staging a copy.
  ///
  /// Preference: a multi-part RAR's parts (and nothing else); else a lone single RAR with its
  /// old-style .rNN volumes; else a lone 7z, then zip. Other files are ignored. Orphan old-style
  /// RAR parts (.r00..) with no .rar, numbered volumes (.001..), multi-volume 7z (.7z.001) and
  /// split ZIPs (.z01..) are rejected.
  ///
  /// @throws ArchiveException a clear, user-facing reason the parts can't be opened.
  ///
  /// @return the chosen parts, or null when the list is empty or holds no recognised archive.
  public static final ArrayList<String> findArchiveParts(List<String> entries)
      throws ArchiveException {
    if (entries.isEmpty()) return null;

    // Pattern checks use lower-cased copies. Returned lists always hold the caller's original
    // spellings.
    ArrayList<String> lower = new ArrayList<String>(entries.size());
    for (var entry : entries) {
      lower.add(entry.toLowerCase(Locale.US));
    }

    // `.7z.001` here means multi-volume 7z, which we reject.
    for (var name : lower) {
      // This runs before any selection, so a .7z.001 in the list is refused even when a usable RAR
      // or ZIP sits beside it.
      if (Pattern.compile(".*\\.7z\\.\\d{3}$").matcher(name).matches()) {
        throw new ArchiveException(
            "multi-volume 7z (.001) is not supported; use a single .7z or extract the patch to a folder",
            ArchiveErrorCode.UNSUPPORTED_ARCHIVE,
            null);
      }
    }

    // Group `.partN.rar` names by their lower-cased base name, keeping each part number.
    HashMap<String, ArrayList<Pair<String, Integer>>> groups =
        new HashMap<String, ArrayList<Pair<String, Integer>>>();
    for (var entry : entries) {
      // The grouping key is lower-cased, so "Game.part1.rar" and "game.PART2.rar" form one set.
      MatchResult m = partRarPattern.find(entry.toLowerCase(Locale.US), 0);

      if (m != null) {
        var base = m.getGroupValues().get(1);
        var group = groups.get(base);
        if (group == null) {
          group = new ArrayList<Pair<String, Integer>>();
          groups.put(base, group);
        }
        group.add(new Pair<String, Integer>(entry, Integer.parseInt(m.getGroupValues().get(2))));
      }
    }

    if (!groups.isEmpty()) {
      // The message lists lower-cased base names in HashMap order.
      if (groups.size() > 1)
        throw new ArchiveException(
            "more than one multi-part RAR in the folder: "
                + String.join(", ", new ArrayList<String>(groups.keySet())),
            ArchiveErrorCode.UNSUPPORTED_ARCHIVE,
            null);
      ArrayList<Pair<String, Integer>> group =
          new ArrayList<Pair<String, Integer>>(groups.values().iterator().next());
      // The first-part and gap checks below rely on this sort leaving the parts in ascending
      // number order.
      group.sort(new SortComparator(16));
      if (group.get(0).getSecond().intValue() != 1)
        throw new ArchiveException(
            "multi-part RAR is missing part 1", ArchiveErrorCode.MISSING_PART, null);
      // Parts must run 1, 2, 3, ... with no gap.
      int index = 0;
      for (var p : group) {
        int expected = index + 1;
        // A repeated number also fails here: parts 1, 1, 2 report "missing part 2".
        if (p.getSecond().intValue() != expected)
          throw new ArchiveException(
              "multi-part RAR is missing part " + expected, ArchiveErrorCode.MISSING_PART, null);
        index = expected;
      }
      // Return the group's names in sorted order.
      ArrayList<String> names = new ArrayList<String>(group.size());
      for (var p : group) {
        names.add(p.getFirst());
      }
      return names;
    }

    // A lone single RAR, with its old-style .r00, .r01, ... volumes.
    ArrayList<String> rars = new ArrayList<String>();
    for (var entry : entries) {
      // Reached only when no .partN.rar name exists, so every .rar counts, and a second one is an
      // error rather than a choice.
      if (entry.toLowerCase(Locale.US).endsWith(".rar")
          && !partRarPattern.matches(entry.toLowerCase(Locale.US))) {
        rars.add(entry);
      }
    }
    if (!rars.isEmpty()) {
      if (rars.size() > 1)
        throw new ArchiveException(
            "more than one RAR in the folder: " + String.join(", ", rars),
            ArchiveErrorCode.UNSUPPORTED_ARCHIVE,
            null);
      String rar = rars.get(0);
      String base = StringsKt.dropLast(rar.toLowerCase(Locale.US), 4);
      ArrayList<String> volumes = new ArrayList<String>();
      for (var entry : entries) {
        // Volumes must share the RAR's base name and have exactly two digits, so only .r00 to .r99
        // are picked up.
        if (Pattern.compile("^" + Pattern.quote(base) + "\\.r\\d\\d$")
            .matcher(entry.toLowerCase(Locale.US))
            .matches()) {
          volumes.add(entry);
        }
      }
      ArrayList<String> rHits = new ArrayList<String>(volumes);
      // The gap check below relies on this sort putting .r00 first and the rest in ascending
      // order.
      rHits.sort(new SortComparator(17));
      // Volumes must run r00, r01, ... with no gap.
      int expectedIndex = 0;
      for (var volume : rHits) {
        var lowerVolume = volume.toLowerCase(Locale.US);
        // The pattern above guarantees that the last two characters are the volume digits.
        var digits = lowerVolume.substring(Math.max(0, lowerVolume.length() - 2));
        int got;
        try {
          got = Integer.parseInt(digits);
        } catch (NumberFormatException ex) {
          got = -1;
        }
        if (got != expectedIndex)
          throw new ArchiveException(
              "multi-part RAR is missing part r" + (expectedIndex < 10 ? "0" : "") + expectedIndex,
              ArchiveErrorCode.MISSING_PART,
              null);
        expectedIndex++;
      }
      ArrayList<String> result = new ArrayList<String>(1 + rHits.size());
      // The .rar first volume leads, followed by its .rNN volumes.
      result.add(rar);
      result.addAll(rHits);
      return result;
    }
    for (var name : lower) {
      // Reached only when the list has no .rar at all, so any .rNN here has no first volume.
      if (rNnPattern.matches(name)) {
        throw new ArchiveException(
            "old-style RAR parts (.r00, .r01, ...) need their .rar first volume; choose the folder that contains every part",
            ArchiveErrorCode.MISSING_PART,
            null);
      }
    }

    // A lone 7z.
    ArrayList<String> p7z = new ArrayList<String>();
    for (var entry : entries) {
      if (entry.toLowerCase(Locale.US).endsWith(".7z")) {
        p7z.add(entry);
      }
    }
    if (!p7z.isEmpty()) {
      if (p7z.size() > 1)
        throw new ArchiveException(
            "more than one 7z in the folder: " + String.join(", ", p7z),
            ArchiveErrorCode.UNSUPPORTED_ARCHIVE,
            null);
      return p7z;
    }
    // A lone ZIP.
    ArrayList<String> zips = new ArrayList<String>();
    for (var entry : entries) {
      if (entry.toLowerCase(Locale.US).endsWith(".zip")) {
        zips.add(entry);
      }
    }
    if (!zips.isEmpty()) {
      if (zips.size() > 1)
        throw new ArchiveException(
            "more than one ZIP in the folder: " + String.join(", ", zips),
            ArchiveErrorCode.UNSUPPORTED_ARCHIVE,
            null);
      String zipBase = StringsKt.dropLast(zips.get(0).toLowerCase(Locale.US), 4);
      boolean split = false;
      for (String e : entries) {
        // Only .zNN names that share the ZIP's base mark it as split. An unrelated .z01 beside it
        // does not.
        if (Pattern.compile("^" + Pattern.quote(zipBase) + "\\.z\\d\\d$")
            .matcher(e.toLowerCase(Locale.US))
            .matches()) {
          split = true;
          break;
        }
      }
      if (split)
        throw new ArchiveException(
            "split ZIP volumes are not supported; use a single ZIP/ZIP64",
            ArchiveErrorCode.UNSUPPORTED_ARCHIVE,
            null);
      return zips;
    }
    for (var name : lower) {
      // Checked last, so a numbered file beside a usable RAR, 7z or ZIP is ignored rather than
      // refused. "game.001" on its own is rejected.
      if (Pattern.compile(".*\\.\\d{3}$").matcher(name).matches() && !name.endsWith(".7z")) {
        throw new ArchiveException(
            "numbered archive volumes are not supported; select the folder with all parts or a complete archive",
            ArchiveErrorCode.UNSUPPORTED_ARCHIVE,
            null);
      }
    }
    // No recognised archive.
    return null;
  }

  /// Order key for a RAR volume name: N for `.partN.rar`, NN + 1 for `.rNN`, else
  /// Integer.MAX_VALUE.
  public static final int parsePartNumber(String name) {
    var lower = name.toLowerCase(Locale.US);
    MatchResult m = partRarPattern.find(lower, 0);
    // "game.part3.rar" gives 3.
    if (m != null) return Integer.parseInt(m.getGroupValues().get(2));
    if (Pattern.compile(".*\\.r\\d\\d$").matcher(lower).matches())
      return Integer.parseInt(lower.substring(lower.length() - 2)) + 1;
    return Integer.MAX_VALUE;
  }

  /// Resolve a part URI to an on-disk `File`, when the provider exposes the real filesystem
  /// path: SAF documents on external-storage volumes, and the Downloads provider's `raw:`
  /// documents. `file://` URIs resolve directly. Null otherwise, or when the path is not an
  /// existing file.
  public static final File directFile(@NonNull Context ctx, @NonNull Uri uri) {
    if ("file".equals(uri.getScheme())) {
      var p = uri.getPath();
      return p != null && new File(p).isFile() ? new File(p) : null;
    }
    String docId;
    try {
      // getDocumentId throws for URIs that are not documents, and those are treated as
      // unresolvable.
      docId = DocumentsContract.getDocumentId(uri);
    } catch (Throwable t) {
      docId = null;
    }
    if (docId == null) return null;
    final var authority = uri.getAuthority();
    if (authority == null) return null;
    if (authority.equals("com.android.externalstorage.documents")) {
      // "primary:Download/a.rar" maps to the external storage root plus "Download/a.rar", and
      // "1234-ABCD:a.rar" to "/storage/1234-ABCD/a.rar".
      var parts = docId.split(":", 2);
      final var volume = parts[0];
      // An id without ':' maps to the volume root, a directory, so the isFile check yields null.
      final var relativePath = 1 < parts.length ? parts[1] : "";
      File base;
      if (volume.equalsIgnoreCase("primary")) {
        base = Environment.getExternalStorageDirectory();
      } else {
        base = new File("/storage/" + volume);
      }
      var f = new File(base, relativePath);
      return f.isFile() ? f : null;
    }
    if (authority.equals("com.android.providers.downloads.documents") && docId.startsWith("raw:")) {
      // Strips "raw:" and uses the rest as an absolute path.
      var f = new File(docId.substring(4));
      return f.isFile() ? f : null;
    }
    return null;
  }

  /// Derive a filesystem-safe filename from an arbitrary SAF display name: every character other
  /// than ASCII letters, digits, '.', '_', ' ' and '-' becomes '_', the result is cut to 120
  /// characters, and a blank result becomes "part".
  public static final String sanitizeFileName(String raw) {
    // For example, "Lösung (1).rar" becomes "L_sung _1_.rar".
    var replaced = Pattern.compile("[^A-Za-z0-9._ -]").matcher(raw).replaceAll("_");
    // The cut comes before the blank test. Only the test trims, so leading and trailing spaces
    // stay in the result.
    var s = replaced.substring(0, Math.min(120, replaced.length()));
    return s.trim().isEmpty() ? "part" : s;
  }

  /// Multi-part RAR names: group 1 is the base name, group 2 the part number.
  public static final Regex partRarPattern = new Regex("^(.*)\\.part(\\d+)\\.rar$");

  /// Old-style RAR volumes (.r00, .r01, ...).
  public static final Regex rNnPattern = new Regex(".*\\.r\\d\\d$");

  /// Split ZIP volumes (.z01, .z02, ...).
  public static final Regex zNnPattern = new Regex(".*\\.z\\d\\d$");

  /// Keeps import folder names unique within one millisecond.
  public static final AtomicInteger uniqueCounter = new AtomicInteger(0);
}
