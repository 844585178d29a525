/*
 * Lists the failure kinds an ArchiveException carries so callers can branch on them.
 */
package app.archive;

public enum ArchiveErrorCode {
    PASSWORD,
    MISSING_PART,
    UNSUPPORTED_ARCHIVE,
    NOT_SEEKABLE,
    IO
}
