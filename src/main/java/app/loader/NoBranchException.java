package app.loader;

import kotlin.NoWhenBranchMatchedException;

/**
 * Thrown where a when over a closed set meets a value it has no branch for.
 */
public class NoBranchException extends NoWhenBranchMatchedException {
}
