/*
 * Two modes, chosen by dialog item index through their ordinals.
 */
package app.ui2;

public enum RecommendedMode {
    RECOMMENDED,
    PURPLE;
}
