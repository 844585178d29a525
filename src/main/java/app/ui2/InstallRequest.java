package app.ui2;

public final class InstallRequest {
    public final ImportResult origin;
    public final String source;
    public final String installId;
    public final String extra;

    public InstallRequest(ImportResult origin, String source, String installId, String extra) {
        // source and installId go through h0.c.e with their names; origin and extra do not.
        h0.c.e(source, "source");
        h0.c.e(installId, "installId");
        this.origin = origin;
        this.source = source;
        this.installId = installId;
        this.extra = extra;
    }
}
