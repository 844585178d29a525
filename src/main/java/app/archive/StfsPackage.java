/*
 * Reads file data from an STFS volume held in a DataSource, optionally backed by a
 * RandomAccessFile that close releases. readBlock fetches 4096-byte blocks through an eight-block
 * LRU cache. When asked, it checks each block against the SHA-1 in the block's level-0 record from
 * readLevel0Entry. nextBlock follows the 24-bit link in that same record. readFile and copyEntry
 * start at an entry's first block and either add one or follow nextBlock, throwing StfsException
 * when a chain ends early, leaves the allocated range or fails a hash check; copyEntry also
 * reports a chain that loops.
 */
package app.archive;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import java.security.MessageDigest;
import java.util.Iterator;

import app.format.PatchSupport;

public final class StfsPackage implements java.io.Closeable {
    public static final int ZERO_BLOCK = 0;

    static {
        new NullOutputStream();
    }

    /**
     * Null for packages built from bytes already in memory; close closes it only when one is
     * present.
     */
    public final java.io.RandomAccessFile file;

    /**
     * Built with access order, so readBlock hits refresh a block's recency; at most 8 blocks stay
     * cached.
     */
    public final BlockCache cache;

    public final DataSource volume;

    public final StfsHeader header;

    /**
     * Set once by close; after that readFile and copyEntry throw, and close does nothing.
     */
    public boolean closed;

    /** A package read from bytes already in memory; there is no file to close. */
    public StfsPackage(DataSource volume, StfsHeader header) {
        this(null, volume, header);
    }

    public StfsPackage(java.io.RandomAccessFile file, DataSource volume, StfsHeader header) {
        this.file = file;
        this.volume = volume;
        this.header = header;
        this.cache = new BlockCache(8, 0.75f, true);
    }

    /// Reads up to `maxBytes` of an entry's data.
    ///
    /// Every block read is verified against the SHA-1 recorded in the volume's own hash tree,
    /// so the bytes returned are the bytes the volume actually holds.
    ///
    /// @see StfsPackage.readBlock
    public static byte[] readFile(StfsPackage stfsPackage, StfsEntry entry, int maxBytes) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        if (stfsPackage.closed) throw new StfsException("package is closed", ErrorKind.MALFORMED, null);
        String name = entry.name;
        if (entry.directory) throw new StfsException(name + " is a directory", ErrorKind.MALFORMED, null);
        // Caps the read at the entry size; for example, size 10000 with maxBytes 6000 reads 4096
        // bytes and then 1904. A size of zero or a non-positive maxBytes returns an empty array
        // without touching the volume.
        int expected = (int) Math.min(entry.size, maxBytes);
        if (expected <= 0) return new byte[0];
        byte[] buffer = new byte[expected];
        int collected = 0;
        int block = entry.start;
        for (int index = 0; index < entry.blocks && collected < expected; index++) {
            byte[] data = stfsPackage.readBlock(block, true);
            // Each block adds at most 4096 bytes; the last block adds only what is still needed.
            int take = Math.min(4096, expected - collected);
            System.arraycopy(data, 0, buffer, collected, take);
            collected += take;
            // Stops before following the chain, so no link past the last needed block is read or
            // checked.
            if (collected >= expected) break;
            // Consecutive entries take the next block number without reading the hash table;
            // chained entries follow nextBlock, which throws at a chain end or an out-of-range
            // link. The loop runs at most entry.blocks times.
            if (entry.consecutive) block += 1;
            else block = stfsPackage.nextBlock(entry, block);
        }
        // Reached when entry.blocks runs out before enough bytes are collected, for example blocks
        // 1 with size 5000.
        if (collected < expected) {
            throw new StfsException(name + ": only " + collected + " of " + expected + " bytes are addressable", ErrorKind.TRUNCATED, null);
        }
        return buffer;
    }

    public final void close() throws java.io.IOException {
        if (this.closed) return;
        this.closed = true;
        // Drops all cached blocks; the file is closed only when this package holds one.
        this.cache.clear();
        if (this.file != null) this.file.close();
    }

    /// Finds the first non-directory entry whose name matches, ignoring case.
    public final StfsEntry findEntry(String name) {
        Iterator iterator = header.entries.iterator();
        while (iterator.hasNext()) {
            StfsEntry entry = (StfsEntry) iterator.next();
            // Returns the first match in table order, so among names that differ only in case the
            // earlier entry wins.
            if (!entry.directory && entry.name.equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    public final Level0Entry readLevel0Entry(int block) throws java.io.IOException {
        // Records are 24 bytes with 170 per table: the layout gives the table's base and block %
        // 170 picks the slot, so block 345 uses slot 5 at base + 120.
        long base = header.layout.level0Base(block);
        long offset = base + ((block % 170) * 24);
        byte[] record = volume.readAt(offset, 24);
        byte[] sha1 = ArraysKt.copyOfRange(record, 0, 20);
        int status = (int) record[20] & 0xff;
        byte hi = record[21];
        // The next block is a big-endian 24-bit value taken from bytes 21 to 23.
        int next = ((int) hi & 255) << 16 | ((int) record[22] & 255) << 8 | (int) record[23] & 255;
        return new Level0Entry(sha1, status, next);
    }

    /// Follows an entry's block chain to the block after `block`, using its level-0 record.
    public final int nextBlock(StfsEntry entry, int block) throws java.io.IOException {
        Level0Entry l0 = readLevel0Entry(block);
        String beyondName = entry.name;
        String endName = entry.name;
        // 0xFFFFFF marks the end of a chain; reaching it while more blocks are still wanted is
        // reported as truncation.
        if (l0.nextBlock == 16777215) {
            int radix = 16;
            String s = Integer.toString(block, radix);
            Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
            throw new StfsException(endName + ": chain ends early after block 0x" + s, ErrorKind.TRUNCATED, null);
        } else if (l0.nextBlock >= header.allocatedBlocks) {
            int radix = 16;
            String next = Integer.toString(l0.nextBlock, radix);
            Intrinsics.checkNotNullExpressionValue(next, "toString(...)");
            throw new StfsException(beyondName + ": next block 0x" + next + " is beyond " + header.allocatedBlocks +" allocated blocks", ErrorKind.MALFORMED, null);
        } else return l0.nextBlock;
    }

    public final byte[] readBlock(int block, boolean verify) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        // Block numbers must fit in 24 bits, 0 through 16777215, the same width as chain links.
        if (0 > block || block > 16777215) {
            int radix = 16;
            String s = Integer.toString(block, radix);
            Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
            throw new StfsException("data block " + s + " is outside the 24-bit range", ErrorKind.MALFORMED, null);
        }
        Integer key = Integer.valueOf(block);
        byte[] cached = (byte[]) cache.get(key);
        // An uncached block is read as 4096 bytes at the offset PatchSupport.blockOffset gives for
        // this layout, and is cached before any check.
        byte[] bytes = cached != null ? cached : volume.readAt(PatchSupport.blockOffset(volume, header.layout, block), 4096);
        if (cached == null) {
            cache.put(key, bytes);
        }
        // The check runs on every call, whether the block came from the cache or not, and reads
        // the level-0 record each time.
        if (verify) {
            Level0Entry l0 = readLevel0Entry(block);
            byte[] actual = ByteUtils.sha1(bytes);
            // MessageDigest.isEqual compares the two digests without stopping at the first
            // differing byte.
            boolean equal = MessageDigest.isEqual(l0.sha1, actual);
            if (!equal) {
                int radix = 16;
                String blockHex = Integer.toString(block, radix);
                Intrinsics.checkNotNullExpressionValue(blockHex, "toString(...)");
                // The offset is recomputed only to build the error message.
                long blockOffset = PatchSupport.blockOffset(volume, header.layout, block);
                int offsetRadix = 16;
                String offsetHex = Long.toString(blockOffset, offsetRadix);
                Intrinsics.checkNotNullExpressionValue(offsetHex, "toString(...)");
                throw new StfsException("block 0x" + blockHex + " (offset 0x" + offsetHex + ") SHA-1 mismatch: table " + ByteUtils.toHex(l0.sha1) + ", actual " + ByteUtils.toHex(actual), ErrorKind.HASH_MISMATCH, null);
            }
        }
        return bytes;
    }

    /// Walks the entry's block chain, writing every data byte to [out], and returns the
    /// block count, size and SHA-1 of the data.
    public final StfsRead copyEntry(StfsEntry entry, java.io.OutputStream out) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        if (this.closed) throw new StfsException("package is closed", ErrorKind.MALFORMED, null);
        String name = entry.name;
        if (entry.directory) throw new StfsException(name + " is a directory", ErrorKind.MALFORMED, null);
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
        // A zero-block entry must have size 0; it returns the SHA-1 of empty input without reading
        // the volume.
        if (entry.blocks == 0) {
            long size = entry.size;
            long noBytes = 0;
            if (size != noBytes) throw new StfsException(name + ": " + entry.size +" bytes but no data blocks", ErrorKind.MALFORMED, null);
            else {
                byte[] emptyDigest = java.security.MessageDigest.getInstance("SHA-1").digest(new byte[0]);
                Intrinsics.checkNotNullExpressionValue(emptyDigest, "digest(...)");
                String emptyHex = ByteUtils.toHex(emptyDigest);
                return new StfsRead(0, 0L, emptyHex);
            }
        }
        // visited catches a chain that returns to an earlier block before entry.blocks runs out.
        java.util.HashSet visited = new java.util.HashSet();
        int block = entry.start;
        long remaining = entry.size;
        int copied = 0;
        for (int index = 0; index < entry.blocks; index++) {
            if (!visited.add(block)) {
                int radix = 16;
                String s = Integer.toString(block, radix);
                Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
                throw new StfsException(name + ": block chain loops at 0x" + s, ErrorKind.MALFORMED, null);
            }
            byte[] data = this.readBlock(block, true);
            // take is 0 only for an entry of size 0 that lists blocks; that block is still read,
            // checked and counted.
            int take = (int) Math.min(4096L, remaining);
            if (take > 0) {
                out.write(data, 0, take);
                digest.update(data, 0, take);
            }
            copied += 1;
            remaining -= take;
            // Stops once size bytes are written, so extra blocks counted in entry.blocks are never
            // read; size 5000 stops after 2 blocks even if blocks is 3.
            if (remaining <= 0) break;
            if (entry.consecutive) block += 1;
            else block = this.nextBlock(entry, block);
        }
        // A non-zero remaining means entry.blocks ran out first; for example, blocks 1 with size
        // 5000 leaves 904.
        if (remaining != 0) {
            throw new StfsException(name + ": block chain ended " + remaining +" bytes early", ErrorKind.TRUNCATED, null);
        } else {
            byte[] dataDigest = digest.digest();
            Intrinsics.checkNotNullExpressionValue(dataDigest, "digest(...)");
            String dataHex = ByteUtils.toHex(dataDigest);
            // Returns the number of blocks actually read, the declared size and the hex SHA-1 of
            // the bytes written.
            return new StfsRead(copied, entry.size, dataHex);
        }
    }
}
