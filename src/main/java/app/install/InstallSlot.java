/*
 * Install slots, each with a label and a relative path.
 */
package app.install;

import kotlin.text.StringsKt;

public enum InstallSlot {
    PATCH("patch", "dlc/SYSTEM00000000"),
    EDITED_DATA("edit", "saves/EDIT00000000"),
    SYSTEM("system", "saves/SYSTEM00000000");
    public final String label;
    public final String path;

    InstallSlot(String label, String path) {
        this.label = label;
        this.path = path;
    }

    public final String displayName() {
        String str = this.path;
        // Takes the text after the last slash, so saves/EDIT00000000 becomes EDIT00000000; a path
        // without a slash is returned whole.
        return StringsKt.substringAfterLast(str, '/', str);
    }
}
