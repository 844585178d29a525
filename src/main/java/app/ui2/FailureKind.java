package app.ui2;

/** Why an operation failed. */
public enum FailureKind {
	/**
	 * OperationResult uses a null failure for success, so no success constant exists.
	 */
	GAME_RUNNING,
	BUSY,
	NO_GAME_FOLDER,
	NO_BACKUP,
	FAILED
}
