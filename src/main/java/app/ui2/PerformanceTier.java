/*
 * Three device tiers declared from LOW to HIGH, so ordinal order ranks them.
 */
package app.ui2;

public enum PerformanceTier {
    LOW,
    MEDIUM,
    HIGH;

    PerformanceTier() {
    }
}
