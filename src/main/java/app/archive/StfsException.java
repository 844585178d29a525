package app.archive;

import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.kind = kind;
    }
}
