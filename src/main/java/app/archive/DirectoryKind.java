/*
 * Pairs each of two directory kinds with a fixed string value.
 */
package app.archive;

public enum DirectoryKind {
    EDIT("EDIT00000000"),
    SYSTEM("SYSTEM00000000");

    public final String value;

    DirectoryKind(String value) {
        this.value = value;
    }
}
