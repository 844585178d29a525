package app.archive;

/**
 * Classifies why an STFS read or a save header check failed; carried in StfsException.kind.
 */
public enum ErrorKind {
    /// None of the known hash layouts matched the data.
    UNKNOWN_LAYOUT,

    /// The input ends before a block/entry the volume structures require.
    TRUNCATED,

    /// A block SHA-1 does not match the value its hash table records.
    HASH_MISMATCH,

    /// A structural field is out of range (block number, chain loop, record count).
    MALFORMED,

    /// The volume exceeds a currently supported limit.
    UNSUPPORTED_LIMIT;

    ErrorKind() {
    }
}
