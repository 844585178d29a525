/*
 * Immutable record of one install attempt: whether it succeeded, its id, a timestamp, the phase,
 * the file, how long it took in milliseconds and the size in bytes.
 */
package app.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class InstallRecord {
    public final boolean success;
    public final String installId;
    public final long timestamp;
    public final String phase;
    public final String file;
    public final long durationMillis;
    public final long sizeBytes;

    public InstallRecord(boolean success, String installId, long timestamp, String phase, String file, long durationMillis, long sizeBytes) {
        // A null id, phase or file throws here; the numeric fields are stored without checks.
        Intrinsics.checkNotNullParameter(installId, "installId");
        Intrinsics.checkNotNullParameter(phase, "phase");
        Intrinsics.checkNotNullParameter(file, "file");
        this.success = success;
        this.installId = installId;
        this.timestamp = timestamp;
        this.phase = phase;
        this.file = file;
        this.durationMillis = durationMillis;
        this.sizeBytes = sizeBytes;
    }
}
