/*
 * Outcomes an install can end with: success, cancellation, or a specific failure.
 */
package app.ui2;

public enum InstallResult {
    SUCCESS,
    CANCELLED,
    FAILED,
    CORRUPT,
    MISSING_PART,
    WRONG_TITLE,
    NO_DPFILELIST,
    INTERRUPTED;
}
