/*
 * Three outcomes for backups, carried by Success in its backup field.
 */
package app.install;

public enum BackupAction {
    KEEP,
    FREE_OLD,
    NONE
}
