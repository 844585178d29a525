/*
 * Unchecked exception whose message is the fixed text install cancelled.
 */
package app.install;

public final class CancelledException extends RuntimeException {
    public CancelledException() {
        super("install cancelled");
    }
}
