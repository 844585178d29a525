/*
 * Phase values carried by InstallProgress and LiveStatus to report where an install stands.
 */
package app.install;

public enum InstallPhase {
    PREPARING,
    SCANNING,
    STAGING,
    VERIFYING,
    SWAPPING,
    CLEANING,
    DONE,
    CANCELLED,
    FAILED
}
