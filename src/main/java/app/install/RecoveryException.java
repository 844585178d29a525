/*
 * A checked exception whose message must not be null; the cause is passed through unchecked.
 */
package app.install;

import app.util.Checks;

public final class RecoveryException extends Exception {
    public RecoveryException(String message, Throwable cause) {
        super(message, cause);
        Checks.checkNotNull(message, "message");
    }
}
