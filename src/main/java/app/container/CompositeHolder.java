package app.container;

import android.content.ClipData;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.profileinstaller.ProfileInstallReceiver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import app.archive.ArchiveException;
import app.archive.ByteUtils;
import app.archive.CandidateResult;
import app.archive.StfsRead;
import app.archive.Cpk;
import app.archive.CpkCandidate;
import app.archive.DataSource;
import app.archive.HeaderDigestOutputStream;
import app.archive.DirectoryKind;
import app.archive.DpCandidate;
import app.archive.DpFileListItem;
import app.archive.ErrorKind;
import app.archive.FailureKind;
import app.archive.PatchException;
import app.archive.PatchSourceEntry;
import app.archive.SaveCandidate;
import app.archive.SaveHeaderReader;
import app.archive.SaveItem;
import app.archive.SavePayload;
import app.archive.SkipItem;
import app.archive.StfsEntry;
import app.archive.StfsException;
import app.archive.StfsHeader;
import app.archive.StfsPackage;
import app.format.PatchSupport;
import app.loader.NoBranchException;
import app.prefs.HashStringUtils;
import java.nio.charset.StandardCharsets;
import text.StringChecks;
import text.StringUtils;
import kotlin.collections.ArraysKt;
import util.MathUtil;
import kotlin.Pair;

public class CompositeHolder implements DataSource {

    public final int kind;
    public Object value;

    public CompositeHolder(android.view.ContentInfo contentInfo) {
        this.kind = 1;
        contentInfo.getClass();
        this.value = contentInfo;
    }

    public CompositeHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "ContentInfoCompat{" + ((android.view.ContentInfo) this.value) + "}";
            default:
                return super.toString();
        }
    }

    public CompositeHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 25:
                break;
            default:
                this.value = new LinkedHashMap(0, 0.75f, true);
                break;
        }
    }

    public static boolean pathContainsSegment(String path, String segment) {
        List parts = StringUtils.split(path, new char[]{'/'}, 0, 6);
        if (parts.isEmpty()) {
            return false;
        }
        for (Object part : parts) {
            if (StringChecks.contentEquals((String) part, segment)) {
                return true;
            }
        }
        return false;
    }

    public static byte[] readBytes(InputStream inputStream, int length) throws IOException {
        int remaining = length;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(java.lang.Math.min(remaining, 65536));
        byte[] buffer = new byte[java.lang.Math.min(65536, length >= 1 ? length : 1)];
        while (remaining > 0) {
            int read = inputStream.read(buffer, 0, java.lang.Math.min(buffer.length, remaining));
            if (read <= 0) {
                break;
            }
            outputStream.write(buffer, 0, read);
            remaining -= read;
        }
        return outputStream.toByteArray();
    }

    public static SaveCandidate readSaveContainer(File file, PatchSourceEntry patchSourceEntry, DirectoryKind directoryKind,
                                                  String sourceLabel) throws IOException, NoSuchAlgorithmException {
        try {
            long expectedSize = patchSourceEntry.size;
            String path = patchSourceEntry.path;
            if (expectedSize >= 0 && file.length() != expectedSize) {
                throw new PatchException(FailureKind.TRUNCATED_CON, path + ": " + expectedSize + " bytes in the source, " + file.length() + " on disk", null);
            }
            StfsPackage stfsPackage;
            try {
                stfsPackage = PatchSupport.openPackage(file);
            } catch (StfsException e) {
                throw toParseError(path, e);
            }
            SaveCandidate saveCandidate;
            try {
                StfsEntry dataEntry = stfsPackage.findEntry("data.bin");
                FailureKind failureKind = FailureKind.CORRUPT;
                if (dataEntry == null) {
                    throw new PatchException(failureKind, path.concat(": no data.bin in the save container"), null);
                }
                long size = dataEntry.size;
                HeaderDigestOutputStream sink = new HeaderDigestOutputStream();
                StfsRead copyResult = stfsPackage.copyEntry(dataEntry, sink);
                long written = copyResult.bytes;
                if (written != size) {
                    throw new PatchException(failureKind, path + ": data.bin wrote " + written + " of " + size + " bytes", null);
                }
                byte[] digest = sink.digest.digest();
                String hex = ByteUtils.toHex(digest);
                SavePayload savePayload;
                try {
                    Set supportedVersions = SaveHeaderReader.SUPPORTED_VERSIONS;
                    byte[] byteArray = sink.buffer.toByteArray();
                    savePayload = SaveHeaderReader.parseHeader(size, byteArray);
                } catch (StfsException e) {
                    throw new PatchException(failureKind, path + ": " + e.getMessage(), e);
                }
                StfsEntry infoEntry = stfsPackage.findEntry("data.inf");
                String infoText = null;
                if (infoEntry != null) {
                    byte[] infoBytes = StfsPackage.readFile(stfsPackage, infoEntry, (int) java.lang.Math.min(infoEntry.size, 4096L));
                    infoText = StringUtils.trimEnd(new String(infoBytes, StandardCharsets.UTF_8), '\u0000');
                }
                StfsEntry imageEntry = stfsPackage.findEntry("data.png");
                saveCandidate = new SaveCandidate(directoryKind, path, file.length(), sourceLabel, dataEntry.size, hex, savePayload, infoText, imageEntry != null ? java.lang.Long.valueOf(imageEntry.size) : null, MathUtil.labelFor(path));
            } catch (Throwable th) {
                try {
                    MathUtil.closeFinally(stfsPackage, th);
                    throw th;
                } catch (StfsException e) {
                    throw toParseError(path, e);
                }
            }
            try {
                stfsPackage.close();
            } catch (StfsException e) {
                throw toParseError(path, e);
            }
            return saveCandidate;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static PatchException toParseError(String path, StfsException stfsException) {
        switch (stfsException.kind.ordinal()) {
            case 0:
                return new PatchException(FailureKind.UNKNOWN_STFS_HEADER, path + ": " + stfsException.getMessage(), stfsException);
            case 1:
                return new PatchException(FailureKind.TRUNCATED_CON, path + ": " + stfsException.getMessage(), stfsException);
            case 2:
            case 3:
                return new PatchException(FailureKind.CORRUPT, path + ": " + stfsException.getMessage(), stfsException);
            case 4:
                return new PatchException(FailureKind.UNSUPPORTED, path + ": " + stfsException.getMessage(), stfsException);
            default:
                throw new NoBranchException();
        }
    }

    public static PatchException toSourceError(ArchiveException archiveException) {
        switch (archiveException.failure.ordinal()) {
            case 0:
                return new PatchException(FailureKind.PASSWORD, archiveException.getMessage() != null ? archiveException.getMessage() : "source error", archiveException);
            case 1:
                return new PatchException(FailureKind.MISSING_PART, archiveException.getMessage() != null ? archiveException.getMessage() : "source error", archiveException);
            case 2:
            case 3:
                return new PatchException(FailureKind.UNSUPPORTED, archiveException.getMessage() != null ? archiveException.getMessage() : "source error", archiveException);
            case 4:
                return new PatchException(FailureKind.IO, archiveException.getMessage() != null ? archiveException.getMessage() : "source error", archiveException);
            default:
                throw new NoBranchException();
        }
    }

    public void hideKeyboard() {
        View view = (View) this.value;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void onStateChanged(int state) {
    }

    public int getSource() {
        return ((android.view.ContentInfo) this.value).getSource();
    }

    public Object unwrap() {
        return this;
    }

    public android.content.ClipData getClip() {
        return ((android.view.ContentInfo) this.value).getClip();
    }

    public void onResultReceived(int code, Serializable data) {
        String message;
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                message = "";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", message);
        }
        ((ProfileInstallReceiver) this.value).setResultCode(code);
    }

    @Override
    public long length() {
        return ((byte[]) this.value).length;
    }

    public int getFlags() {
        return ((android.view.ContentInfo) this.value).getFlags();
    }

    public void onScrolled(int position, float offset) {
    }

    public void onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public byte[] readAt(long offset, int count) throws StfsException {
        if (offset >= 0 && count >= 0 && offset <= 2147483647L && count <= 2147483647L - offset) {
            int start = (int) offset;
            int end = start + count;
            byte[] bytes = (byte[]) this.value;
            if (end <= bytes.length) {
                return ArraysKt.copyOfRange(bytes, start, end);
            }
            MathUtil.checkRadix(16);
            throw new StfsException("short read at 0x" + java.lang.Long.toString(offset, 16) + " (" + count + " bytes requested, " + (bytes.length - start) + " available)", ErrorKind.TRUNCATED, null);
        }
        MathUtil.checkRadix(16);
        throw new StfsException("short read at 0x" + java.lang.Long.toString(offset, 16) + " (" + count + " bytes)", ErrorKind.TRUNCATED, null);
    }

    public android.view.ContentInfo getContentInfo() {
        return (android.view.ContentInfo) this.value;
    }

    public void onSelected(int position) {
    }

    public Pair copyToScratchFile(byte[] prefix, InputStream inputStream, ArrayList createdFiles)
            throws PatchException, NoSuchAlgorithmException {
        File directory = (File) this.value;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new PatchException(FailureKind.IO, HashStringUtils.concatStrings("cannot create scan scratch directory ", directory.getPath()), null);
        }
        File scratchFile = new File(directory, "scan-" + UUID.randomUUID() + ".con");
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        try {
            DigestOutputStream digestOutputStream = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(scratchFile), 65536), messageDigest);
            try {
                digestOutputStream.write(prefix);
                MathUtil.copyTo(inputStream, digestOutputStream, 65536);
            } catch (Throwable th) {
                MathUtil.closeFinally(digestOutputStream, th);
                throw th;
            }
            MathUtil.closeFinally(digestOutputStream, null);
        } catch (Throwable th) {
            try {
                scratchFile.delete();
            } catch (Throwable ignored) {
                // Best-effort cleanup of the partial copy.
            }
            throw new PatchException(FailureKind.IO, "cannot copy a save CON to " + scratchFile.getPath() + ": " + th.getMessage(), th);
        }
        createdFiles.add(scratchFile);
        byte[] digest = messageDigest.digest();
        return new Pair(scratchFile, ByteUtils.toHex(digest));
    }

    public static CandidateResult identifyContainer(StfsPackage reader, PatchSourceEntry patchSourceEntry)
            throws PatchException, NoSuchAlgorithmException, IOException {
        StfsHeader header = reader.header;
        String path = patchSourceEntry.path;
        String fileName = StringUtils.substringAfterLast(path, '/', path);
        long contentType = header.contentType;
        if (!(contentType == 0xB0000) && !pathContainsSegment(path, "000B0000")) {
            if (!(contentType == 0x10000) && !pathContainsSegment(path, "FFFE07D1")) {
                if (!(contentType == 0x40000) && !fileName.equalsIgnoreCase("ContentCache.pkg")) {
                    long titleId = header.titleId;
                    ArrayList entries = header.entries;
                    long entryContentType = header.contentType;
                    if (titleId == 0x4A3007D3) {
                        int layoutOrdinal = header.layout.ordinal();
                        if (layoutOrdinal == 0) {
                            if (entryContentType != 1) {
                                MathUtil.checkRadix(16);
                                return new SkipItem("0xAD0E CON with content type 0x" + java.lang.Long.toString(entryContentType, 16));
                            }
                            ArrayList files = new ArrayList();
                            for (Object obj : entries) {
                                StfsEntry entry = (StfsEntry) obj;
                                if (!entry.directory) {
                                    files.add(obj);
                                }
                            }
                            if (files.size() != 1) {
                                return new SkipItem(HashStringUtils.joinWithInt("0xAD0E CON with an unrecognised file table (", files.size(), " file entries)"));
                            }
                            StfsEntry fileEntry = (StfsEntry) files.get(0);
                            if (fileEntry.name.equalsIgnoreCase("DpFileList.bin")) {
                                long listSize = fileEntry.size;
                                if (listSize > 4096) {
                                    throw new PatchException(FailureKind.UNSUPPORTED, path + ": DpFileList.bin is " + listSize + " bytes and spans more than one block; the scanner only reads one block", null);
                                }
                                byte[] bytes;
                                try {
                                    bytes = StfsPackage.readFile(reader, fileEntry, (int) listSize);
                                } catch (StfsException e) {
                                    throw toParseError(path, e);
                                }
                                ArrayList records;
                                try {
                                    records = PatchSupport.parseFileList(bytes);
                                } catch (StfsException e) {
                                    throw new PatchException(FailureKind.CORRUPT, path + ": " + e.getMessage(), e);
                                }
                                byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                                String hash = ByteUtils.toHex(digest);
                                return new DpFileListItem(new DpCandidate(path, fileEntry.name, fileEntry.size, hash, fileEntry.blocks, fileEntry.start, fileEntry.consecutive, records));
                            }
                            String entryName = fileEntry.name;
                            Locale locale = Locale.US;
                            String lowerCaseName = HashStringUtils.toLowerCaseWithLocale(locale, "US", entryName, locale, "toLowerCase(...)");
                            if (StringChecks.endsWith(lowerCaseName, ".cpk", false)) {
                                if (PatchSupport.isSafeFileName(entryName)) {
                                    // Read the first 64 bytes of the CPK to check its header.
                                    byte[] bytes;
                                    try {
                                        bytes = StfsPackage.readFile(reader, fileEntry, 64);
                                    } catch (StfsException e) {
                                        throw toParseError(path, e);
                                    }
                                    if (!(bytes.length < 64) && new String(bytes, 0, 4, StandardCharsets.UTF_8).equals("CPK ")) {
                                        int variant = java.lang.Byte.toUnsignedInt(bytes[4]);
                                        if (variant == 255 || variant == 0) {
                                            if (fileEntry.size <= 0) {
                                                throw new PatchException(FailureKind.CORRUPT, path + ": " + entryName + " is empty", null);
                                            }
                                            long sourceSize = MathUtil.coerceAtLeast(patchSourceEntry.size, 0L);
                                            int blocks = fileEntry.blocks;
                                            int start = fileEntry.start;
                                            boolean consecutive = fileEntry.consecutive;
                                            long size = fileEntry.size;
                                            CpkCandidate cpkCandidate = new CpkCandidate(entryName, path, sourceSize, size, blocks, start, consecutive, variant);
                                            return new Cpk(cpkCandidate);
                                        }
                                        MathUtil.checkRadix(16);
                                        throw new PatchException(FailureKind.CORRUPT, path + ": " + entryName + " has CPK variant 0x" + java.lang.Integer.toString(variant, 16) + ", expected 0xFF or 0x00", null);
                                    } else {
                                        throw new PatchException(FailureKind.CORRUPT, path + ": " + entryName + " does not start with CPK magic", null);
                                    }
                                } else {
                                    throw new PatchException(FailureKind.UNSAFE_NAME, path + ": inner CPK name is not a plain filename: " + entryName, null);
                                }
                            } else {
                                return new SkipItem("0xAD0E CON with an unrecognised file table");
                            }
                        } else if (layoutOrdinal == 1) {
                            if (entryContentType != 1) {
                                MathUtil.checkRadix(16);
                                return new SkipItem("0x971A CON with content type 0x" + java.lang.Long.toString(entryContentType, 16));
                            }
                            StfsEntry dataBin = null;
                            Iterator iterator = entries.iterator();
                            while (iterator.hasNext()) {
                                StfsEntry candidate = (StfsEntry) iterator.next();
                                if (!candidate.directory && candidate.name.equalsIgnoreCase("data.bin")) {
                                    dataBin = candidate;
                                    break;
                                }
                            }
                            if (dataBin == null) {
                                return new SkipItem("save container without data.bin");
                            }
                            if (dataBin.size <= 0) {
                                return new SkipItem("save container with an empty data.bin");
                            }
                            Locale usLocale = Locale.US;
                            String slotName = fileName.toUpperCase(usLocale);
                            DirectoryKind slot;
                            switch (slotName) {
                                case "EDIT00000000":
                                    slot = DirectoryKind.EDIT;
                                    break;
                                case "SYSTEM00000000":
                                    slot = DirectoryKind.SYSTEM;
                                    break;
                                default:
                                    return new SkipItem("save container with an unknown slot name");
                            }
                            return new SaveItem(slot);
                        } else {
                            throw new NoBranchException();
                        }
                    }
                    // Content laid out like a supported container but under another title ID is rejected.
                    if (entryContentType == 1) {
                        ArrayList files = new ArrayList();
                        for (Object obj : entries) {
                            StfsEntry entry = (StfsEntry) obj;
                            if (!entry.directory) {
                                files.add(obj);
                            }
                        }
                        boolean recognisedLayout = false;
                        int layoutOrdinal = header.layout.ordinal();
                        if (layoutOrdinal == 0) {
                            if (files.size() == 1) {
                                String entryName = ((StfsEntry) files.get(0)).name;
                                Locale locale = Locale.US;
                                recognisedLayout = entryName.equalsIgnoreCase("DpFileList.bin")
                                        || StringChecks.endsWith(HashStringUtils.toLowerCaseWithLocale(locale, "US", entryName, locale, "toLowerCase(...)"), ".cpk", false);
                            }
                        } else if (layoutOrdinal == 1) {
                            for (Object obj : files) {
                                if (((StfsEntry) obj).name.equalsIgnoreCase("data.bin")) {
                                    recognisedLayout = true;
                                    break;
                                }
                            }
                        } else {
                            throw new NoBranchException();
                        }
                        if (recognisedLayout) {
                            MathUtil.checkRadix(16);
                            String titleHex = java.lang.Long.toString(titleId, 16).toUpperCase(Locale.US);
                            throw new PatchException(FailureKind.WRONG_TITLE, path + ": STFS title ID is 0x" + titleHex + ", expected 0x4A3007D3", null);
                        }
                    }
                    MathUtil.checkRadix(16);
                    return new SkipItem("another title ID (0x" + java.lang.Long.toString(titleId, 16).toUpperCase(Locale.US) + ")");
                }
                return new SkipItem("content cache (content type 0x40000)");
            }
            return new SkipItem("Xbox profile container (content type 0x10000)");
        }
        return new SkipItem("title update (content type 0xB0000)");
    }

    // Rethrows any throwable without declaring its checked type.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
