/*
 * Four possible end states of an install, used as the type of JournalRecord.state.
 */
package app.install;

public enum Outcome {
    SUCCESS,
    FAILED,
    CANCELLED,
    INTERRUPTED
}
