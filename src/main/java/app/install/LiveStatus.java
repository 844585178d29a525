/*
 * Immutable snapshot of a running install: id, process id, start and update times, phase, percent,
 * byte counts, a file name and per-slot data. equals, hashCode and toString all cover the same ten
 * fields.
 */
package app.install;

import java.util.List;
import java.util.Objects;

public final class LiveStatus {
    public final String file;
    public final String installId;
    public final InstallPhase phase;
    public final int percent;
    public final long pid;
    public final long processedBytes;
    public final long startedAt;
    /**
     * Typed as Object although the constructor takes a List, so readers must cast it to get list
     * access.
     */
    public final Object slots;
    public final long totalBytes;
    public final long updatedAt;

    /**
     * Argument order is installId, pid, startedAt, updatedAt, phase, percent, processedBytes,
     * totalBytes, file, slots; the three leading longs are easy to swap, and a swap still
     * compiles.
     */
    public LiveStatus(String str, long j, long j2, long j3, InstallPhase installPhase, int i, long j4, long j5, String str2, List list) {
        this.installId = str;
        this.pid = j;
        this.startedAt = j2;
        this.updatedAt = j3;
        this.phase = installPhase;
        this.percent = i;
        this.processedBytes = j4;
        this.totalBytes = j5;
        this.file = str2;
        this.slots = list;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LiveStatus)) {
            return false;
        }
        LiveStatus liveStatus = (LiveStatus) other;
        // file is compared with its own equals method, so it must be non-null for equals to work;
        // installId and slots go through Objects.equals.
        if (!Objects.equals(this.installId, liveStatus.installId) || this.pid != liveStatus.pid || this.startedAt != liveStatus.startedAt || this.updatedAt != liveStatus.updatedAt || this.phase != liveStatus.phase || this.percent != liveStatus.percent || this.processedBytes != liveStatus.processedBytes || this.totalBytes != liveStatus.totalBytes || !this.file.equals(liveStatus.file) || !Objects.equals(this.slots, liveStatus.slots)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the ten fields in constructor order with multiplier 31; installId, file and slots
        // are hashed directly, so all three are expected to be non-null.
        int result = this.installId.hashCode() * 31;
        result = (result + Long.hashCode(this.pid)) * 31;
        result = (result + Long.hashCode(this.startedAt)) * 31;
        result = (result + Long.hashCode(this.updatedAt)) * 31;
        result = (this.phase.hashCode() + result) * 31;
        result = (result + Integer.hashCode(this.percent)) * 31;
        result = (result + Long.hashCode(this.processedBytes)) * 31;
        result = (result + Long.hashCode(this.totalBytes)) * 31;
        result = (result + this.file.hashCode()) * 31;
        return this.slots.hashCode() + result;
    }

    @Override
    public final String toString() {
        String str = this.installId;
        long j = this.pid;
        long j2 = this.startedAt;
        long j3 = this.updatedAt;
        InstallPhase installPhase = this.phase;
        int i = this.percent;
        long j4 = this.processedBytes;
        long j5 = this.totalBytes;
        String str2 = this.file;
        Object list = this.slots;
        // The printed form starts with Live( rather than the class name.
        StringBuilder sb = new StringBuilder("Live(installId=");
        sb.append(str);
        sb.append(", pid=");
        sb.append(j);
        sb.append(", startedAt=");
        sb.append(j2);
        sb.append(", updatedAt=");
        sb.append(j3);
        sb.append(", phase=");
        sb.append(installPhase);
        sb.append(", percent=");
        sb.append(i);
        sb.append(", processedBytes=");
        sb.append(j4);
        sb.append(", totalBytes=");
        sb.append(j5);
        sb.append(", file=");
        sb.append(str2);
        sb.append(", slots=");
        sb.append(list);
        sb.append(")");
        return sb.toString();
    }
}
