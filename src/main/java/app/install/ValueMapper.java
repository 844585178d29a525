/*
 * A one-argument function whose kind picks one of seven conversions. Kinds 0, 1 and 2 return an
 * InstallSlot's label, kind 3 calls StringChecks.replace with a newline and a space, and kinds 4
 * and 5 return a File's usable space or isFile result, boxed. Any other kind formats a PlannedCpk.
 * The argument must match the type that kind expects, or the cast throws ClassCastException.
 */
package app.install;

import app.archive.PlannedCpk;

import kotlin.jvm.functions.Function1;

import app.util.Checks;

import text.StringChecks;

import java.io.File;

public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    /**
     * Every branch null-checks its argument after the cast, so null fails with the check's error
     * and not inside the conversion.
     */
    @Override // app.function.Mapper
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                InstallSlot it = (InstallSlot) obj;
                Checks.checkNotNull(it, "it");
                return it.label;
            // Kinds 1 and 2 repeat kind 0 exactly.
            case 1:
                InstallSlot it2 = (InstallSlot) obj;
                Checks.checkNotNull(it2, "it");
                return it2.label;
            case 2:
                InstallSlot it3 = (InstallSlot) obj;
                Checks.checkNotNull(it3, "it");
                return it3.label;
            case 3:
                String it4 = (String) obj;
                Checks.checkNotNull(it4, "it");
                return StringChecks.replace(it4, '\n', ' ');
            case 4:
                File it5 = (File) obj;
                Checks.checkNotNull(it5, "it");
                // File.getUsableSpace returns 0 when the path does not name a partition.
                return Long.valueOf(it5.getUsableSpace());
            case 5:
                File it6 = (File) obj;
                Checks.checkNotNull(it6, "it");
                return Boolean.valueOf(it6.isFile());
            default:
                PlannedCpk it7 = (PlannedCpk) obj;
                Checks.checkNotNull(it7, "it");
                // For example, innerName "a" with size 10 gives "a:10".
                return it7.innerName + ":" + it7.size;
        }
    }
}
