package app.archive;

/**
 * Where the hash tables and data blocks of an STFS package sit, chosen by the header size stored at
 * 0x340. The header fills the first headerBlocks 4096-byte blocks; after it, every 170 data blocks
 * are preceded by their level-0 hash table, every 170 level-0 tables are followed by a level-1
 * table, and each table is stored 1 << separation times.
 */
public enum HashLayout {
    /** Header size 0xAD0E (11 header blocks), one copy of each table. CompositeHolder.identifyContainer reads
     * ordinal 0 as this layout and 1 as SAVE, so keep the order. */
    PACKAGE(0xAD0E, 11, 0),
    /** Header size 0x971A (10 header blocks), two copies of each table. */
    SAVE(0x971A, 10, 1);

    /** The layouts the parser accepts, tried in this order. */
    public static final HashLayout[] REGISTRY = values();

    /** The header size this layout is picked by (also shown in the "supported" list). */
    public final int value;
    public final int headerOffset;
    public final int headerBlocks;
    public final int separation;

    HashLayout(int headerOffset, int headerBlocks, int separation) {
        this.value = headerOffset;
        this.headerOffset = headerOffset;
        this.headerBlocks = headerBlocks;
        this.separation = separation;
    }

    /** The block index (counted after the header) that holds data block `block`. */
    public final long backingBlock(int block) {
        long copies = 1L << separation;
        long index = block + (block / 170 + 1) * copies;
        if (block >= 170) {
            index += ((long) block / 28900 + 1) * copies;
        }
        if (block >= 28900) {
            index += copies;
        }
        return index;
    }

    public final long dataBlockOffset(int block) {
        return (headerBlocks + backingBlock(block)) * 4096L;
    }

    /** The file offset of level-0 table `table`, the one that hashes data blocks table*170 to table*170+169. */
    public final long tableOffset(int table) {
        long copies = 1L << separation;
        long index = 0L;
        if (table > 0) {
            long first = (long) table * 170;
            index = table * (170 + copies) + (first / 28900 + 1) * copies;
            if (first >= 28900) {
                index += copies;
            }
        }
        return (headerBlocks + index) * 4096L;
    }

    /** The file offset of the level-0 table that holds the record of data block `block`. */
    public final long level0Base(int block) {
        return tableOffset(block / 170);
    }
}
