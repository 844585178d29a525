package app.archive;

/** The plan of the last scan, kept for the install that follows it; cleared when the source or the game folder changes. */
public final class ScanCache {
    public static volatile PatchPlan lastPlan;

    private ScanCache() {
    }
}
