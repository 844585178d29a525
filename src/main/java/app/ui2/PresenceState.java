/*
 * Four presence outcomes, each carrying a lowercase text label.
 */
package app.ui2;

public enum PresenceState {
    PRESENT("present"),
    EMPTY("empty"),
    MISSING("missing"),
    ERROR("error");
    public final String label;

    private PresenceState(String x) {
        label = x;
    }
}
