/*
 * Stages of the install flow, from PICK to RESULT.
 */
package app.ui2;

public enum InstallStep {
    PICK,
    SCANNING,
    SUMMARY,
    INSTALL,
    RESULT;
}
