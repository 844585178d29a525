/*
 * Reasons an install can fail, carried by Failed in its failure field.
 */
package app.install;

public enum FailureKind {
    NOTHING_SELECTED,
    NO_GAME_FOLDER,
    BUSY,
    GAME_RUNNING,
    LOW_SPACE,
    NO_BACKUP,
    SOURCE,
    VERIFY,
    IO,
    CANCELLED
}
