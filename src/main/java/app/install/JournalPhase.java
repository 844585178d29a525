/*
 * Transaction phase held by Journal and written under its phase key.
 */
package app.install;

public enum JournalPhase {
    STAGING_READY,
    SWAPPING,
    COMMITTED
}
