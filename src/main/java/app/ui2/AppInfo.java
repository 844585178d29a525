package app.ui2;

/** The app a diagnostics report describes. */
public final class AppInfo {
    public final String packageName;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }
}
