/*
 * Three validation outcomes, mapped to switch cases through StatusSwitchMap.
 */
package app.ui2;

public enum ValidationLevel {
    OK,
    EMPTY,
    WARN;
}
