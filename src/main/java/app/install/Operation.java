/*
 * Kind of journaled operation, written by Journal under its op key.
 */
package app.install;

public enum Operation {
    INSTALL,
    RESTORE,
    REMOVE
}
