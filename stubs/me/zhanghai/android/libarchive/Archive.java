// Stand-in for the android-libarchive library's Archive (me.zhanghai.android.libarchive): read
// sessions behind numeric handles, with only the calls ArchiveReader and ArchiveInputStream make.
// The library's native part cannot load on the JVM, so this reads zip, 7z and tar archives for real
// through Apache commons-compress; any other format fails to open with ArchiveException.
package me.zhanghai.android.libarchive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.MultiReadOnlySeekableByteChannel;

public final class Archive {
    /** Session and entry handles share one counter, so no handle is ever 0. */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Long, ArchiveEntry.Header> HEADERS = new ConcurrentHashMap<>();

    /** One read session. Once opened, exactly one of zip, sevenZ and stream is set. */
    private static final class Session {
        byte[] passphrase;
        SeekableByteChannel channel;
        ZipFile zip;
        Enumeration<ZipArchiveEntry> zipEntries;
        ZipArchiveEntry zipEntry;
        InputStream zipData;
        SevenZFile sevenZ;
        ArchiveInputStream<?> stream;
        /** Handle of the current entry header, 0 before the first and after the last. */
        long entry;
    }

    private Archive() {
    }

    public static long readNew() {
        long archive = NEXT_HANDLE.getAndIncrement();
        SESSIONS.put(archive, new Session());
        return archive;
    }

    public static void readSupportFilterAll(long archive) throws ArchiveException {
        session(archive);
    }

    public static void readSupportFormatAll(long archive) throws ArchiveException {
        session(archive);
    }

    public static void readAddPassphrase(long archive, byte[] passphrase) throws ArchiveException {
        session(archive).passphrase = passphrase;
    }

    /** Opens the files as one continuous archive, in the order given. */
    public static void readOpenFileNames(long archive, byte[][] fileNames, long blockSize) throws ArchiveException {
        Session session = session(archive);
        File[] files = new File[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            files[i] = new File(new String(fileNames[i], StandardCharsets.UTF_8));
        }
        try {
            open(session, files.length == 1 ? Files.newByteChannel(files[0].toPath())
                    : MultiReadOnlySeekableByteChannel.forFiles(files));
        } catch (IOException e) {
            throw new ArchiveException(message(e), e);
        }
    }

    /** Opens the archive behind an open file descriptor, reached on the JVM as /proc/self/fd/<fd>. */
    public static void readOpenFd(long archive, int fd, long blockSize) throws ArchiveException {
        Session session = session(archive);
        try {
            open(session, Files.newByteChannel(Paths.get("/proc/self/fd/" + fd)));
        } catch (IOException e) {
            throw new ArchiveException(message(e), e);
        }
    }

    /** Moves to the next entry and returns its header handle, or 0 after the last entry. */
    public static long readNextHeader(long archive) throws ArchiveException {
        Session session = session(archive);
        closeZipData(session);
        HEADERS.remove(session.entry);
        session.entry = 0;
        org.apache.commons.compress.archivers.ArchiveEntry next;
        try {
            if (session.zip != null) {
                session.zipEntry = session.zipEntries.hasMoreElements() ? session.zipEntries.nextElement() : null;
                next = session.zipEntry;
            } else if (session.sevenZ != null) {
                next = session.sevenZ.getNextEntry();
            } else if (session.stream != null) {
                next = session.stream.getNextEntry();
            } else {
                throw new ArchiveException("the archive is not open", null);
            }
        } catch (IOException e) {
            throw new ArchiveException(message(e), e);
        }
        if (next == null) {
            return 0;
        }
        session.entry = NEXT_HANDLE.getAndIncrement();
        HEADERS.put(session.entry, new ArchiveEntry.Header(next.getName(), next.isDirectory(), next.getSize()));
        return session.entry;
    }

    /** Reads the current entry's data into the buffer from its position; nothing is put at the end of the data. */
    public static int readData(long archive, ByteBuffer buffer) throws ArchiveException {
        Session session = session(archive);
        if (session.entry == 0) {
            return 0;
        }
        byte[] chunk = new byte[buffer.remaining()];
        int read;
        try {
            if (session.sevenZ != null) {
                read = session.sevenZ.read(chunk, 0, chunk.length);
            } else if (session.stream != null) {
                read = session.stream.read(chunk, 0, chunk.length);
            } else {
                if (session.zipData == null) {
                    session.zipData = openZipData(session);
                }
                read = session.zipData.read(chunk, 0, chunk.length);
            }
        } catch (IOException e) {
            throw new ArchiveException(message(e), e);
        }
        if (read <= 0) {
            return 0;
        }
        buffer.put(chunk, 0, read);
        return read;
    }

    /** Drops the rest of the current entry's data; the next header read starts after it. */
    public static void readDataSkip(long archive) throws ArchiveException {
        closeZipData(session(archive));
    }

    public static void readClose(long archive) throws ArchiveException {
        Session session = session(archive);
        closeZipData(session);
        try {
            if (session.zip != null) {
                session.zip.close();
            }
            if (session.sevenZ != null) {
                session.sevenZ.close();
            }
            if (session.stream != null) {
                session.stream.close();
            }
            if (session.channel != null) {
                session.channel.close();
            }
        } catch (IOException e) {
            throw new ArchiveException(message(e), e);
        } finally {
            session.zip = null;
            session.sevenZ = null;
            session.stream = null;
            session.channel = null;
        }
    }

    public static void readFree(long archive) throws ArchiveException {
        try {
            readClose(archive);
        } finally {
            Session session = SESSIONS.remove(archive);
            if (session != null) {
                HEADERS.remove(session.entry);
            }
        }
    }

    static ArchiveEntry.Header header(long entry) {
        return HEADERS.get(entry);
    }

    private static Session session(long archive) throws ArchiveException {
        Session session = SESSIONS.get(archive);
        if (session == null) {
            throw new ArchiveException("no archive session " + archive, null);
        }
        return session;
    }

    /** Picks the reader by the archive's signature: zip, then 7z, then the stream formats (tar). */
    private static void open(Session session, SeekableByteChannel channel) throws ArchiveException {
        session.channel = channel;
        try {
            ByteBuffer signature = ByteBuffer.allocate(6);
            while (signature.hasRemaining() && channel.read(signature) > 0) {
                // fill the signature
            }
            channel.position(0);
            if (ZipArchiveInputStream.matches(signature.array(), signature.position())) {
                session.zip = ZipFile.builder().setSeekableByteChannel(channel).get();
                session.zipEntries = session.zip.getEntriesInPhysicalOrder();
            } else if (SevenZFile.matches(signature.array(), signature.position())) {
                SevenZFile.Builder builder = SevenZFile.builder().setSeekableByteChannel(channel);
                if (session.passphrase != null) {
                    builder.setPassword(new String(session.passphrase, StandardCharsets.UTF_8).toCharArray());
                }
                session.sevenZ = builder.get();
            } else {
                session.stream = ArchiveStreamFactory.DEFAULT.createArchiveInputStream(
                        new BufferedInputStream(Channels.newInputStream(channel)));
            }
        } catch (org.apache.commons.compress.archivers.ArchiveException e) {
            throw new ArchiveException("Unrecognized archive format", e);
        } catch (IOException e) {
            throw new ArchiveException(message(e), e);
        }
    }

    private static InputStream openZipData(Session session) throws IOException, ArchiveException {
        ZipArchiveEntry entry = session.zipEntry;
        // commons-compress cannot decrypt zip entries, with or without a passphrase.
        if (entry.getGeneralPurposeBit().usesEncryption()) {
            throw new ArchiveException("Encrypted entry " + entry.getName()
                    + " cannot be read: the zip passphrase is not supported", null);
        }
        if (!session.zip.canReadEntryData(entry)) {
            throw new ArchiveException("Unsupported compression method " + entry.getMethod()
                    + " in " + entry.getName(), null);
        }
        return session.zip.getInputStream(entry);
    }

    private static void closeZipData(Session session) {
        InputStream data = session.zipData;
        session.zipData = null;
        if (data != null) {
            try {
                data.close();
            } catch (IOException ignored) {
                // the entry is left either way
            }
        }
    }

    private static String message(Throwable error) {
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }
}
