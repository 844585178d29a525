/*
 * Immutable progress snapshot with phase, percent, a detail text and processed and total byte
 * counts; equals, hashCode and toString cover all five fields.
 */
package app.install;

import java.util.Objects;

public final class InstallProgress {
    public final String detail;
    public final InstallPhase phase;
    public final int percent;
    public final long processedBytes;
    public final long totalBytes;

    /**
     * Parameter order differs from field order: phase, percent, detail, processed bytes, total
     * bytes.
     */
    public InstallProgress(InstallPhase jPhase, int percent, String detail, long processedBytes, long totalBytes) {
        this.phase = jPhase;
        this.percent = percent;
        this.detail = detail;
        this.processedBytes = processedBytes;
        this.totalBytes = totalBytes;
    }

    // Each set bit of mask replaces the matching argument with its default.
    public InstallProgress(InstallPhase jPhase, int percent, String detail, long processedBytes, long totalBytes, int mask) {
        // Only bits 4, 8 and 16 are read, defaulting detail to empty and the byte counts to zero;
        // phase and percent always come from the arguments, so mask 24 keeps detail but zeroes
        // both counts.
        this(jPhase, percent, (mask & 4) != 0 ? "" : detail, (mask & 8) != 0 ? 0L : processedBytes, (mask & 16) != 0 ? 0L : totalBytes);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InstallProgress)) {
            return false;
        }
        InstallProgress installProgress = (InstallProgress) other;
        if (this.phase != installProgress.phase || this.percent != installProgress.percent || !Objects.equals(this.detail, installProgress.detail) || this.processedBytes != installProgress.processedBytes || this.totalBytes != installProgress.totalBytes) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in constructor order with multiplier 31, so snapshots that are equal
        // also hash equally.
        int result = this.phase.hashCode() * 31;
        result = (result + Integer.hashCode(this.percent)) * 31;
        result = (result + this.detail.hashCode()) * 31;
        result = (result + Long.hashCode(this.processedBytes)) * 31;
        return Long.hashCode(this.totalBytes) + result;
    }

    @Override
    public final String toString() {
        return "InstallProgress(phase=" + this.phase + ", percent=" + this.percent + ", detail=" + this.detail + ", processedBytes=" + this.processedBytes + ", totalBytes=" + this.totalBytes + ")";
    }
}
