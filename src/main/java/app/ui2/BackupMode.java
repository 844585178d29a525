/*
 * Three backup choices, sent by name as a patch-import extra.
 */
package app.ui2;

public enum BackupMode {
    KEEP,
    FREE_OLD,
    NONE;
}
