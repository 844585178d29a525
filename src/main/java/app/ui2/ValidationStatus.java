/*
 * Enumerates three status values, OK, EMPTY and WARN, with no other members.
 */
package app.ui2;

public enum ValidationStatus {
    OK,
    EMPTY,
    WARN
}
