package app.loader;

import kotlin.NoWhenBranchMatchedException;

/**
 * Thrown where a when over a closed set meets a value it has no branch for, and where a startup
 * initializer fails (with the cause).
 */
public class NoBranchException extends NoWhenBranchMatchedException {

    public NoBranchException() {
    }

    public NoBranchException(Throwable cause) {
        super(cause);
    }
}
