/*
 * Pairs a PerformanceTier with a DeviceSpecs and a reason text; equality and hashing cover all
 * three.
 */
package app.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceTierResult {
    public final PerformanceTier tier;
    public final DeviceSpecs specs;
    public final String reason;

    public DeviceTierResult(PerformanceTier performanceTier, DeviceSpecs deviceSpecs, String str) {
        // A null reason throws at construction, while tier and specs are not checked.
        Intrinsics.checkNotNullParameter(str, "reason");
        this.tier = performanceTier;
        this.specs = deviceSpecs;
        this.reason = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceTierResult)) {
            return false;
        }
        DeviceTierResult deviceTierResult = (DeviceTierResult) obj;
        return this.tier == deviceTierResult.tier && Intrinsics.areEqual(this.specs, deviceTierResult.specs) && Intrinsics.areEqual(this.reason, deviceTierResult.reason);
    }

    public final int hashCode() {
        // The hash combines as (tier * 31 + specs) * 31 + reason, so tier and specs must be
        // non-null when hashing.
        return this.reason.hashCode() + ((this.specs.hashCode() + (this.tier.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Result(tier=" + this.tier + ", specs=" + this.specs + ", reason=" + this.reason + ")";
    }
}
