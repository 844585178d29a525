package app.archive;

/** Why a patch source could not be used. */
public enum FailureKind {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    WRONG_TITLE,
    NO_DPFILELIST,
    SINGLE_CPK_WITHOUT_LIST,
    UNKNOWN_STFS_HEADER,
    TRUNCATED_CON,
    MISSING_LISTED_CPK,
    UNSAFE_NAME,
    DUPLICATE_CPK,
    DUPLICATE_DPFILELIST,
    CONFLICTING_SAVES,
    CORRUPT,
    PASSWORD,
    MISSING_PART,
    UNSUPPORTED,
    IO;

    private FailureKind() {
    }
}
