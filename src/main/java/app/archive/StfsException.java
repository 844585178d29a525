package app.archive;

/// An I/O error carrying the [ErrorKind] of the failure, with the message and cause passed
/// through to [java.io.IOException].
public final class StfsException extends java.io.IOException {
    /**
     * Set by the constructor, so callers can tell truncation from hash or structure errors without
     * parsing the message.
     */
    public final ErrorKind kind;

    public StfsException(String message, ErrorKind kind, Throwable cause) {
        super(message, cause);
        h0.c.e(message, "message");
        h0.c.e(kind, "kind");
        this.kind = kind;
    }
}
