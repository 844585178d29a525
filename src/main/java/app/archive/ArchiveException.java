/*
 * An IOException that also carries an ArchiveErrorCode, so archive failures pass through
 * IOException handlers yet stay distinguishable by kind.
 */
package app.archive;

import java.io.IOException;

import app.util.Checks;

public final class ArchiveException extends IOException {
    public final ArchiveErrorCode failure;
    public ArchiveException(String message, ArchiveErrorCode code, Throwable cause) {
        super(message, cause);
        // Message and code are both required, but super must run first, so a null is rejected only
        // after the superclass is built.
        Checks.checkNotNullParameter(message, "message");
        Checks.checkNotNullParameter(code, "failure");
        this.failure = code;
    }
}
