/*
 * Disk space budget for an install: six measured byte counts go in, and the constructor derives
 * how many bytes the install needs and how many it can use. Both derived totals saturate, so
 * callers can compare them without overflow.
 */
package app.install;

public final class InstallSpace {
    public final long availableBytes;
    public final long backupBytes;
    public final long freeBytes;
    public final long freedOldBackupBytes;
    public final long marginBytes;
    public final long requiredBytes;
    public final long spoolBytes;
    public final long stagingBytes;

    // Sums saturate at Long.MAX_VALUE instead of overflowing.
    public InstallSpace(long j, long j2, long j3, long j4, long j5, long j6) {
        this.stagingBytes = j;
        this.backupBytes = j2;
        this.spoolBytes = j3;
        this.marginBytes = j4;
        this.freeBytes = j5;
        this.freedOldBackupBytes = j6;
        long j7 = Long.MAX_VALUE;
        long j8 = Long.MAX_VALUE;
        try {
            j8 = Math.addExact(j, j2);
        } catch (ArithmeticException unused) {
        }
        long j9 = Long.MAX_VALUE;
        try {
            j9 = Math.addExact(j3, j4);
        } catch (ArithmeticException unused2) {
        }
        long j10 = Long.MAX_VALUE;
        try {
            // requiredBytes is (staging + backup) + (spool + margin); once a partial sum has
            // saturated, adding any positive count overflows again and keeps MAX_VALUE, so staging
            // MAX_VALUE, backup 1 and spool 10 give required MAX_VALUE.
            j10 = Math.addExact(j8, j9);
        } catch (ArithmeticException unused3) {
        }
        this.requiredBytes = j10;
        try {
            // availableBytes is free bytes plus freed old backup bytes, so 500 and 200 give 700.
            j7 = Math.addExact(j5, j6);
        } catch (ArithmeticException unused4) {
        }
        this.availableBytes = j7;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InstallSpace)) {
            return false;
        }
        InstallSpace installSpace = (InstallSpace) other;
        // Only the six inputs are compared; the two totals are computed from them, so equal inputs
        // always mean equal totals.
        if (this.stagingBytes != installSpace.stagingBytes || this.backupBytes != installSpace.backupBytes || this.spoolBytes != installSpace.spoolBytes || this.marginBytes != installSpace.marginBytes || this.freeBytes != installSpace.freeBytes || this.freedOldBackupBytes != installSpace.freedOldBackupBytes) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.stagingBytes) * 31;
        result = (result + Long.hashCode(this.backupBytes)) * 31;
        result = (result + Long.hashCode(this.spoolBytes)) * 31;
        result = (result + Long.hashCode(this.marginBytes)) * 31;
        result = (result + Long.hashCode(this.freeBytes)) * 31;
        return Long.hashCode(this.freedOldBackupBytes) + result;
    }

    @Override
    public final String toString() {
        long j = this.stagingBytes;
        long j2 = this.backupBytes;
        long j3 = this.spoolBytes;
        long j4 = this.marginBytes;
        long j5 = this.freeBytes;
        long j6 = this.freedOldBackupBytes;
        // The printed form shows only the six inputs, not requiredBytes or availableBytes.
        StringBuilder sb = new StringBuilder("InstallSpace(stagingBytes=");
        sb.append(j);
        sb.append(", backupBytes=");
        sb.append(j2);
        sb.append(", spoolBytes=");
        sb.append(j3);
        sb.append(", marginBytes=");
        sb.append(j4);
        sb.append(", freeBytes=");
        sb.append(j5);
        sb.append(", freedOldBackupBytes=");
        sb.append(j6);
        sb.append(")");
        return sb.toString();
    }
}
