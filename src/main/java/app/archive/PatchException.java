/*
 * An IOException that carries a FailureKind, so code that catches IOException can still read why a
 * patch source failed.
 */
package app.archive;

import app.util.Checks;
import java.io.IOException;
import org.jetbrains.annotations.NotNull;

/** An I/O failure tagged with the [FailureKind] that caused it. */
public final class PatchException extends IOException {
    @NotNull
    public final FailureKind failure;

    public PatchException(@NotNull FailureKind failure, @NotNull String message) {
        // The two-argument form passes a null cause to the full constructor.
        this(failure, message, null);
    }

    public PatchException(@NotNull FailureKind failure, @NotNull String message, Throwable cause) {
        super(message, cause);
        Checks.checkNotNullParameter(failure, "failure");
        Checks.checkNotNullParameter(message, "message");
        this.failure = failure;
    }
}
