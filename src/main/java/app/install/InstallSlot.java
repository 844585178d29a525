package app.install;

/**
 * InstallSelection.includes relies on this ordinal order, so keep PATCH, EDITED_DATA, SYSTEM in
 * this order.
 */
public enum InstallSlot {
    PATCH("patch", "dlc/SYSTEM00000000"),
    EDITED_DATA("edit", "saves/EDIT00000000"),
    SYSTEM("system", "saves/SYSTEM00000000");
    public static final H.c lookup = new H.c(9);
    public final String label;
    public final String path;

    InstallSlot(String label, String path) {
        this.label = label;
        this.path = path;
    }

    public final String fileName() {
        String str = this.path;
        return p0.g.p0(str, '/', str);
    }
}
