/*
 * Holds the inputs of one install as an immutable value: its origin, a source and an install id
 * that must not be null, and an extra string that may be null.
 */
package app.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class InstallRequest {
    public final ImportResult origin;
    public final String source;
    public final String installId;
    public final String extra;

    public InstallRequest(ImportResult origin, String source, String installId, String extra) {
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(installId, "installId");
        this.origin = origin;
        this.source = source;
        this.installId = installId;
        this.extra = extra;
    }
}
