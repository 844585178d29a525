/*
 * Immutable value holding a GPU name, an SoC name, total memory in MB, a fast core count and a
 * fastest clock in MHz; equality, hashing and text are built from all five fields.
 */
package app.ui2;

import app.prefs.HashStringUtils;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceSpecs {
    public final String gpu;
    public final String soc;
    public final long totalMemoryMB;
    public final int fastCores;
    public final int fastestMHz;

    public DeviceSpecs(String str, String str2, long j, int i, int i2) {
        this.gpu = str;
        this.soc = str2;
        this.totalMemoryMB = j;
        this.fastCores = i;
        this.fastestMHz = i2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceSpecs)) {
            return false;
        }
        DeviceSpecs deviceSpecs = (DeviceSpecs) obj;
        // Strings compare null-aware and the three numbers compare by value, so two holders with
        // identical readings are equal.
        return Intrinsics.areEqual(this.gpu, deviceSpecs.gpu) && Intrinsics.areEqual(this.soc, deviceSpecs.soc) && this.totalMemoryMB == deviceSpecs.totalMemoryMB && this.fastCores == deviceSpecs.fastCores && this.fastestMHz == deviceSpecs.fastestMHz;
    }

    public final int hashCode() {
        // Fields are folded in declaration order, seeded with gpu.hashCode() * 31 and multiplied
        // by 31 at each step, so gpu must be non-null here.
        return Integer.hashCode(this.fastestMHz) + HashStringUtils.hashInt(this.fastCores, HashStringUtils.hashLong(this.totalMemoryMB, HashStringUtils.hashString(this.soc, this.gpu.hashCode() * 31, 31), 31), 31);
    }

    public final String toString() {
        return "Specs(gpu=" + this.gpu + ", soc=" + this.soc + ", totalMemoryMB=" + this.totalMemoryMB + ", fastCores=" + this.fastCores + ", fastestMHz=" + this.fastestMHz + ")";
    }
}
