/*
 * Six named transaction steps, from STAGED through COMMITTED and REMOVE_STAGED.
 */
package app.install;

public enum Step {
    STAGED,
    JOURNAL_READY,
    OLD_MOVED,
    NEW_MOVED,
    COMMITTED,
    REMOVE_STAGED
}
