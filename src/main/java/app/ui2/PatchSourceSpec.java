/*
 * Holds an immutable description of a patch source and turns it into an ArchiveSource on demand.
 * open branches on the kind's ordinal. A single document is opened in place when it maps to a
 * readable local file, read by URI when its descriptor can seek, and copied to a work directory
 * otherwise. A folder tree is resolved to a local directory when possible and otherwise read
 * through the documents provider, with split archive parts found, ordered and copied as needed; a
 * path is opened directly. Private helpers query the content provider for size and name and map
 * tree URIs to filesystem directories, and each open call works only from the final fields and the
 * given Context.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import app.archive.ArchiveErrorCode;
import app.archive.ArchiveException;
import app.archive.ArchiveFiles;
import app.archive.ArchiveFormat;
import app.archive.ArchiveRequest;
import app.archive.ArchiveSource;
import app.archive.FolderSource;
import app.archive.IncomingPart;
import app.archive.NameListSource;
import app.archive.TreeArchiveSource;
import app.archive.UriSource;
import app.format.PatchSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.NoWhenBranchMatchedException;
import kotlin.io.FilesKt;

/**
 * Describes where a patch comes from: a single archive URI, a folder tree URI
 * or a direct filesystem path, plus a display label and an optional archive
 * password.
 */
public final class PatchSourceSpec {
    @NonNull public final PatchSourceKind kind;
    /**
     * Set only by the six-argument constructor; the masking constructor always passes null here.
     */
    @Nullable public final String path;
    @Nullable public final Uri uri;
    @Nullable public final Uri treeUri;
    @NonNull public final String displayName;
    /**
     * Forwarded to archive openers and requests; the folder and tree sources are built without it.
     */
    @Nullable public final String password;

    /**
     * Creates a spec without a path. The mask bits 0x4, 0x8 and 0x20 replace
     * {@code uri}, {@code treeUri} and {@code password} with null.
     */
    public PatchSourceSpec(@NonNull PatchSourceKind kind, @Nullable Uri uri,
                           @Nullable Uri treeUri, @NonNull String displayName,
                           @Nullable String password, int defaults) {
        // Bits other than 0x4, 0x8 and 0x20 have no effect; for example defaults 0x24 keeps
        // treeUri but nulls uri and password, and kind and displayName are never masked.
        this(kind, null, (defaults & 4) != 0 ? null : uri,
                (defaults & 8) != 0 ? null : treeUri, displayName,
                (defaults & 0x20) != 0 ? null : password);
    }

    public PatchSourceSpec(@NonNull PatchSourceKind kind, @Nullable String path,
                           @Nullable Uri uri, @Nullable Uri treeUri,
                           @NonNull String displayName, @Nullable String password) {
        this.kind = kind;
        this.path = path;
        this.uri = uri;
        this.treeUri = treeUri;
        this.displayName = displayName;
        this.password = password;
    }

    /**
     * Opens this source. Archive parts that cannot be read as local files are
     * copied into a work directory first.
     */
    public @NonNull ArchiveSource open(@NonNull Context ctx) throws java.io.IOException {
        // Ordinal 0 is the single archive document, 1 the folder tree and 2 the filesystem path;
        // any other ordinal reaches default and throws.
        return switch (kind.ordinal()) {
            // Single archive document.
            case 0 -> {
                Uri u = uri;
                if (u == null) throw new IllegalArgumentException(
                        "archive source has no URI");
                // A blank label falls back to the provider's display name, then the URI's last
                // segment, then "archive", so name is never null below.
                String name = displayName == null || displayName.isBlank()
                        ? queryDisplayName(ctx, u) : displayName;
                // A readable local file skips the descriptor, part check and copy logic and goes
                // straight to PatchSupport.openArchive.
                File direct = ArchiveFiles.directFile(ctx, u);
                if (direct != null && direct.canRead()) {
                    yield PatchSupport.openArchive(ctx, direct, name, password);
                }
                // Lowercasing with Locale.US makes the part checks case-insensitive on every
                // device locale; for example "Game.7Z.001" becomes "game.7z.001" and matches the
                // .7z.NNN pattern, and "data.002" matches the three-digit extension pattern, so
                // both are rejected with MISSING_PART.
                String lowerName = name.toLowerCase(Locale.US);
                if (ArchiveFiles.partRarPattern.containsMatchIn(lowerName)
                        || ArchiveFiles.rNnPattern.containsMatchIn(lowerName)
                        || ArchiveFiles.zNnPattern.containsMatchIn(lowerName)
                        || Pattern.compile(".*\\.7z\\.\\d{3}$").matcher(lowerName).matches()
                        || (Pattern.compile(".*\\.\\d{3}$").matcher(lowerName).matches()
                                && !lowerName.endsWith(".7z"))) {
                    throw new ArchiveException(name +
                            " is one part of a multi-part archive; choose the folder that contains every part, not a single part",
                            ArchiveErrorCode.MISSING_PART, null);
                }
                // Only the name is passed, so the detected type depends on the name alone; UNKNOWN
                // ends the open with UNSUPPORTED_ARCHIVE.
                ArchiveFormat format = ArchiveFiles.detectArchiveType(name);
                if (format == ArchiveFormat.UNKNOWN) {
                    throw new ArchiveException("not an archive: " + name,
                            ArchiveErrorCode.UNSUPPORTED_ARCHIVE, null);
                }
                // -1 when the provider reports no size; it is combined with the descriptor's stat
                // size further down.
                long knownSize = queryRawSize(ctx, u);
                ParcelFileDescriptor descriptor;
                try {
                    // Any failure from the provider is rewrapped as an IO ArchiveException that
                    // carries the display name and the original cause.
                    descriptor = ctx.getContentResolver().openFileDescriptor(u, "r");
                } catch (Throwable t) {
                    throw new ArchiveException("cannot open " + name +
                            ": " + t.getMessage(), ArchiveErrorCode.IO, t);
                }
                if (descriptor == null) throw new ArchiveException(
                        "cannot open " + name + ": provider returned no descriptor",
                        ArchiveErrorCode.IO, null);
                // Seeking zero bytes from the current offset moves nothing, but it fails with
                // ErrnoException on a descriptor that cannot seek, such as a pipe; that failure
                // selects the copy path.
                try {
                    Os.lseek(descriptor.getFileDescriptor(), 0,
                            OsConstants.SEEK_CUR);
                } catch (ErrnoException plain) {
                    // The descriptor cannot seek, so the archive is copied first.
                    File temp;
                    try {
                        // If the work directory cannot be created, the descriptor is closed before
                        // the error is rethrown so it does not stay open.
                        temp = ArchiveFiles.createWorkDir(ctx);
                    } catch (Throwable dirFailure) {
                        try { descriptor.close(); } catch (Throwable ignored) { }
                        throw dirFailure;
                    }
                    try {
                        // The "00-" prefix follows the two-digit index prefix used for copied
                        // parts in the folder branch.
                        File copy = ArchiveFiles.copyDescriptor(descriptor, temp,
                                "00-" + name, knownSize);
                        // The descriptor is closed as soon as the copy exists; only the copy is
                        // read afterwards.
                        try { descriptor.close(); } catch (Throwable ignored) { }
                        List<String> paths = Collections.singletonList(copy.getAbsolutePath());
                        // The size is max(knownSize, 0) plus the copy's length, so with no
                        // provider size (-1) and a 4096-byte copy it is 4096; the work directory
                        // is handed to the request with the single path.
                        yield new ArchiveRequest(ctx, new NameListSource(paths), name,
                                format, Math.max(knownSize, 0)
                                        + copy.length(), paths.size(),
                                password, Collections.singletonList(temp));
                    } catch (Throwable copyFailure) {
                        // On copy failure the descriptor is closed and the partly filled work
                        // directory removed before the error propagates.
                        try { descriptor.close(); } catch (Throwable ignored) { }
                        FilesKt.deleteRecursively(temp);
                        throw copyFailure;
                    }
                }
                long reported;
                try {
                    // getStatSize returns -1 when the size is unknown, and a thrown error is also
                    // mapped to -1.
                    reported = descriptor.getStatSize();
                } catch (Throwable t) {
                    reported = -1;
                }
                // Takes the larger size, then clamps at 0 in the request: query -1 and stat 5000
                // give 5000, and both -1 give 0.
                long size = Math.max(knownSize, reported);
                // This descriptor served only the seek probe and the stat size; the source below
                // receives the URI, not the descriptor.
                try { descriptor.close(); } catch (Throwable ignored) { }
                yield new ArchiveRequest(ctx, new UriSource(u), name, format,
                        Math.max(size, 0), 1, password, Collections.emptyList());
            }
            // Folder tree.
            case 1 -> {
                Uri tree = treeUri;
                if (tree == null) throw new IllegalArgumentException(
                        "folder source has no tree URI");
                // A tree URI that maps to a readable, listable local directory is handled with
                // java.io.File; otherwise the documents-provider path further down is used.
                File directory = directFolder(tree);
                if (directory != null && directory.canRead()
                        && directory.listFiles() != null) {
                    // A folder named Content, or holding a Content or content subdirectory, is
                    // opened as a FolderSource without looking for archive parts.
                    if ("Content".equalsIgnoreCase(directory.getName())
                            || new File(directory, "Content").isDirectory()
                            || new File(directory, "content").isDirectory()) {
                        yield new FolderSource(directory);
                    }
                    // Only regular files are candidates; subdirectories are dropped, and a null
                    // listing here counts as empty.
                    File[] directFiles = directory.listFiles();
                    List<File> candidates = new ArrayList<>();
                    for (File candidate : directFiles == null ?
                            new File[0] : directFiles) {
                        if (candidate.isFile()) candidates.add(candidate);
                    }
                    List<File> sorted = new ArrayList<>(candidates);
                    // Sorting first gives findArchiveParts and the name map below a fixed input
                    // order.
                    sorted.sort(new SortComparator(18));
                    List<String> names = new ArrayList<>(sorted.size());
                    for (File candidate : sorted) names.add(candidate.getName());
                    List<String> ordered =
                            ArchiveFiles.findArchiveParts(names);
                    // No archive set among the files means the directory itself becomes the
                    // source.
                    if (ordered == null) {
                        yield new FolderSource(directory);
                    }
                    Map<String, List<File>> byName = new LinkedHashMap<>();
                    for (File candidate : sorted) {
                        byName.computeIfAbsent(candidate.getName(),
                                name -> new ArrayList<>()).add(candidate);
                    }
                    List<File> selected = new ArrayList<>(ordered.size());
                    // Each ordered name must match exactly one file; zero matches also raise the
                    // "ambiguous" error, which fails the whole open.
                    for (String name : ordered) {
                        List<File> exactCandidates = byName.get(name);
                        if (exactCandidates == null) exactCandidates = Collections.emptyList();
                        if (exactCandidates.size() != 1) {
                            throw new ArchiveException(
                                    "ambiguous archive part " + name,
                                    ArchiveErrorCode.UNSUPPORTED_ARCHIVE, null);
                        }
                        selected.add(exactCandidates.get(0));
                    }
                    // The label falls back to the directory's name when displayName is blank.
                    yield PatchSupport.openArchiveParts(ctx, selected,
                            displayName == null || displayName.isBlank()
                                    ? directory.getName() : displayName, password);
                }
                DocumentFile folder = DocumentFile.fromTreeUri(ctx, tree);
                List<DocumentFile> entries;
                try {
                    // Listing errors from the provider become an IO ArchiveException that names
                    // the tree.
                    entries = Arrays.asList(folder.listFiles());
                } catch (Throwable e) {
                    String cause = e.getMessage();
                    throw new ArchiveException("cannot list " + tree + ": " + cause,
                            ArchiveErrorCode.IO, e);
                }
                String label = displayName;
                // Label fallback order: displayName, then the folder's provider name, then
                // "PATCH".
                if (label == null || label.isBlank()) {
                    label = folder.getName();
                    if (label == null) label = "PATCH";
                }
                // A folder that is or holds Content or 4A3007D3 is opened as a plain tree.
                if ("Content".equalsIgnoreCase(folder.getName())
                        || containsDirectory(entries, "Content")
                        || containsDirectory(entries, "4A3007D3")) {
                    yield new TreeArchiveSource(ctx, tree, label);
                }
                // Entries without a name cannot be matched to part names and are left out.
                List<String> names = new ArrayList<>();
                for (DocumentFile entry : entries) {
                    String name = entry.getName();
                    if (name != null) names.add(name);
                }
                List<String> ordered =
                        ArchiveFiles.findArchiveParts(names);
                // When no part set is found, or a part is not resolved below, control falls
                // through to the plain tree source at the end of this branch.
                if (ordered != null) {
                    List<DocumentFile> named = new ArrayList<>();
                    for (DocumentFile entry : entries) {
                        if (entry.getName() != null) named.add(entry);
                    }
                    Map<String, List<DocumentFile>> byName = new LinkedHashMap<>();
                    for (DocumentFile entry : named) {
                        byName.computeIfAbsent(entry.getName(),
                                ignored -> new ArrayList<>()).add(entry);
                    }
                    List<DocumentFile> selected = new ArrayList<>();
                    // Unlike the local-file branch, names with zero or several matches are skipped
                    // here rather than raising; the size check below then decides whether the
                    // archive path is used at all.
                    for (String name : ordered) {
                        List<DocumentFile> exactCandidates = byName.get(name);
                        DocumentFile candidate = exactCandidates != null &&
                                exactCandidates.size() == 1 ?
                                exactCandidates.get(0) : null;
                        if (candidate != null) selected.add(candidate);
                    }
                    // Parts are gathered only when every ordered name resolved to exactly one
                    // entry; otherwise the archive path is abandoned.
                    if (selected.size() == ordered.size()) {
                        List<IncomingPart> parts = new ArrayList<>();
                        for (DocumentFile entry : selected) {
                            String name = entry.getName();
                            IncomingPart part = null;
                            if (name != null) {
                                Uri partUri = entry.getUri();
                                // Each part records a local File when its URI maps to one, so the
                                // copy loop below can read it in place.
                                File direct = ArchiveFiles.directFile(ctx, partUri);
                                part = new IncomingPart(name, partUri, direct, entry.length());
                            }
                            if (part != null) parts.add(part);
                        }
                        if (parts.isEmpty()) {
                            throw new ArchiveException("no archive files in " +
                                    label, ArchiveErrorCode.MISSING_PART, null);
                        }
                        List<String> partNames = new ArrayList<>(parts.size());
                        for (IncomingPart part : parts) {
                            partNames.add(part.name);
                        }
                        // The names are ordered again from the IncomingPart list, and each must
                        // map to exactly one part, else the open fails as ambiguous.
                        List<String> orderedParts =
                                ArchiveFiles.findArchiveParts(partNames);
                        if (orderedParts == null) {
                            throw new ArchiveException("no ZIP, RAR or 7z archive in " +
                                    label, ArchiveErrorCode.UNSUPPORTED_ARCHIVE, null);
                        }
                        Map<String, List<IncomingPart>> byPartName =
                                new LinkedHashMap<>();
                        for (IncomingPart part : parts) {
                            byPartName.computeIfAbsent(part.name,
                                    ignored -> new ArrayList<>()).add(part);
                        }
                        List<IncomingPart> orderedIncoming =
                                new ArrayList<>(orderedParts.size());
                        for (String name : orderedParts) {
                            List<IncomingPart> exactCandidates = byPartName.get(name);
                            if (exactCandidates == null) exactCandidates = Collections.emptyList();
                            if (exactCandidates.size() != 1) {
                                throw new ArchiveException(
                                        "ambiguous archive part " + name,
                                        ArchiveErrorCode.UNSUPPORTED_ARCHIVE, null);
                            }
                            orderedIncoming.add(exactCandidates.get(0));
                        }
                        parts = orderedIncoming;
                        // The format comes from the first part's name after ordering.
                        ArchiveFormat format = ArchiveFiles.detectArchiveType(parts.get(0).name);
                        File temporary = null;
                        try {
                            List<String> paths = new ArrayList<>(parts.size());
                            long reported = 0;
                            long copiedSize = 0;
                            int index = 0;
                            // reported sums the provider sizes of all parts, counting unknown
                            // sizes as 0, while copiedSize adds only the byte lengths of copies;
                            // for example two local 1000-byte parts give 2000 and no work
                            // directory.
                            for (IncomingPart part : parts) {
                                reported += Math.max(part.size, 0);
                                // Readable local files are used in place, but index still advances
                                // so each copy's prefix reflects the part's position in the set.
                                if (part.file != null && part.file.canRead()) {
                                    paths.add(part.file.getAbsolutePath());
                                    index++;
                                    continue;
                                }
                                Uri uri = part.uri;
                                String name = part.name;
                                if (uri == null) {
                                    throw new ArchiveException(
                                            "cannot read archive part " + name,
                                            ArchiveErrorCode.IO, null);
                                }
                                // The work directory is created only when the first part needs
                                // copying, so a set of local files creates none.
                                if (temporary == null) {
                                    temporary = ArchiveFiles.createWorkDir(ctx);
                                }
                                // The prefix is the index padded to two digits: part 0 is copied
                                // as "00-name", part 3 as "03-name" and part 12 as "12-name",
                                // which keeps the first 100 copies in part order when sorted by
                                // name.
                                File copied = ArchiveFiles.copyPart(ctx, uri,
                                        temporary, (index < 10 ? "0" + index
                                                : String.valueOf(index))
                                                + "-" + name, part.size);
                                copiedSize += copied.length();
                                paths.add(copied.getAbsolutePath());
                                index++;
                            }
                            yield new ArchiveRequest(ctx, new NameListSource(paths), label,
                                    format,
                                    reported + copiedSize,
                                    paths.size(), password,
                                    temporary == null ? Collections.emptyList()
                                            : Collections.singletonList(temporary));
                        } catch (Throwable failure) {
                            // Any failure, including a partial copy, removes the work directory
                            // before the error is rethrown.
                            if (temporary != null) FilesKt.deleteRecursively(temporary);
                            throw failure;
                        }
                    }
                }
                // Reached when no archive set was found or not every part resolved to a unique
                // entry.
                yield new TreeArchiveSource(ctx, tree, label);
            }
            // Direct filesystem path.
            case 2 -> {
                String raw = path;
                if (raw == null) throw new IllegalArgumentException(
                        "path source has no path");
                // A directory becomes a FolderSource; anything else is opened as an archive
                // labelled with its file name, with no Context passed.
                File f = new File(raw);
                yield f.isDirectory() ? new FolderSource(f)
                        : PatchSupport.openArchive(null, f, f.getName(), password);
            }
            // Reached only for an ordinal other than 0, 1 or 2.
            default -> throw new NoWhenBranchMatchedException();
        };
    }

    /** Maps a file URI or an external-storage tree URI to an existing local directory, or null. */
    @Nullable
    private static File directFolder(@NonNull Uri tree) {
        // file: URIs use their path directly, accepted only when it names an existing directory.
        if ("file".equals(tree.getScheme())) {
            String localPath = tree.getPath();
            if (localPath == null) return null;
            File file = new File(localPath);
            return file.isDirectory() ? file : null;
        }
        String treeId;
        try {
            // Throws for URIs that are not tree URIs; any such failure is treated as having no
            // local directory.
            treeId = DocumentsContract.getTreeDocumentId(tree);
        } catch (Throwable t) {
            treeId = null;
        }
        if (treeId == null) return null;
        String authority = tree.getAuthority();
        // Only the external storage documents provider is mapped; any other authority yields null.
        if (authority == null || !authority.equals("com.android.externalstorage.documents")) {
            return null;
        }
        // The id is split at its first colon into volume and relative path, e.g.
        // "primary:Download/Patch" gives volume "primary" and "Download/Patch"; an id without a
        // colon maps to the volume root.
        String[] idParts = treeId.split(":", 2);
        String volume = idParts[0];
        String relative = 1 < idParts.length ? idParts[1] : "";
        // The primary volume maps to the external storage directory; any other volume name V maps
        // to /storage/V.
        File root = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory()
                : new File("/storage/" + volume);
        File file = new File(root, relative);
        return file.isDirectory() ? file : null;
    }

    /** True when one of the entries is a directory with the given name, ignoring case. */
    private static boolean containsDirectory(
            @NonNull List<DocumentFile> entries, @NonNull String directoryName) {
        // Stops at the first matching directory; entries with null names never match.
        for (DocumentFile entry : entries) {
            // One provider query is made per entry: the documents-provider MIME type for
            // directories.
            if (entry.isDirectory()) {
                String name = entry.getName();
                if (name != null && name.equalsIgnoreCase(directoryName)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the provider's raw `_size` column, or -1 when the query fails or
     * the column is missing or null.
     */
    private static long queryRawSize(@NonNull Context ctx, @NonNull Uri uri) {
        Cursor c;
        try {
            c = ctx.getContentResolver()
                    .query(uri, new String[]{android.provider.OpenableColumns.SIZE},
                            null, null, null);
        } catch (Throwable ignored) {
            return -1;
        }
        if (c == null) return -1;
        long size;
        try {
            int column = c.getColumnIndex(
                    android.provider.OpenableColumns.SIZE);
            // Only the first row is read, and an empty cursor also gives -1.
            if (column < 0 || !c.moveToFirst() || c.isNull(column)) {
                size = -1;
            } else {
                size = c.getLong(column);
            }
        } catch (Throwable ignored) {
            size = -1;
        } finally {
            // Close errors are swallowed so they cannot replace the size result.
            try { c.close(); } catch (Throwable ignored) { }
        }
        return size;
    }

    /**
     * Returns the provider's display name, falling back to the text after the last '/' in the
     * URI's last path segment (e.g. "primary:Download/a.zip" gives "a.zip") and to "archive" when
     * there is no segment; it never returns null.
     */
    private static String queryDisplayName(@NonNull Context ctx, @NonNull Uri u) {
        String name = null;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(u,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                    null, null, null);
        } catch (Throwable ignored) { }
        if (c != null) {
            try {
                int column = c.getColumnIndex(
                        android.provider.OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && c.moveToFirst() && !c.isNull(column)) {
                    name = c.getString(column);
                }
            } catch (Throwable ignored) {
                name = null;
            } finally {
                try { c.close(); } catch (Throwable ignored) { }
            }
        }
        if (name == null) {
            String lastPath = u.getLastPathSegment();
            if (lastPath != null) {
                int slash = lastPath.lastIndexOf('/');
                name = slash < 0 ? lastPath : lastPath.substring(slash + 1);
            }
        }
        // Reached only when the URI has no last path segment, so the result here is always
        // "archive".
        if (name == null) {
            name = u.getLastPathSegment() != null ? u.getLastPathSegment() : "archive";
        }
        return name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PatchSourceSpec)) {
            return false;
        }
        PatchSourceSpec other = (PatchSourceSpec) o;
        // All six fields take part, compared null-safely where nullable, matching the fields used
        // by hashCode.
        return kind == other.kind
                && Objects.equals(path, other.path)
                && Objects.equals(uri, other.uri)
                && Objects.equals(treeUri, other.treeUri)
                && Objects.equals(displayName, other.displayName)
                && Objects.equals(password, other.password);
    }

    @Override
    public final int hashCode() {
        // Uses the same 31-multiplier fold as Device in field order; null fields contribute 0, and
        // displayName is hashed without a null check because it is non-null by annotation.
        int result = kind.hashCode() * 31;
        result = (result + (path == null ? 0 : path.hashCode())) * 31;
        result = (result + (uri == null ? 0 : uri.hashCode())) * 31;
        result = (result + (treeUri == null ? 0 : treeUri.hashCode())) * 31;
        result = (result + displayName.hashCode()) * 31;
        return result + (password != null ? password.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "PatchSourceSpec(kind=" + kind + ", path=" + path + ", uri=" + uri
                + ", tree=" + treeUri + ", displayName=" + displayName
                + ", password=" + password + ")";
    }
}
