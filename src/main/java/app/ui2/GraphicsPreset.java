/*
 * Immutable set of graphics options: scene scale percent, multisampling, FSR, frame rate limit and
 * load scale. equals compares these five fields one by one.
 */
package app.ui2;

import app.prefs.HashStringUtils;

public final class GraphicsPreset {
    public final int sceneScalePercent;
    public final boolean multisampling;
    public final boolean fsr;
    public final int fpsLimit;
    public final boolean loadScale;

    public GraphicsPreset(int i, boolean z, boolean z2, int i2, boolean z3) {
        this.sceneScalePercent = i;
        this.multisampling = z;
        this.fsr = z2;
        this.fpsLimit = i2;
        this.loadScale = z3;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GraphicsPreset)) {
            return false;
        }
        GraphicsPreset graphicsPreset = (GraphicsPreset) obj;
        if (this.sceneScalePercent != graphicsPreset.sceneScalePercent) {
            return false;
        }
        if (this.multisampling != graphicsPreset.multisampling) {
            return false;
        }
        if (this.fsr != graphicsPreset.fsr) {
            return false;
        }
        if (this.fpsLimit != graphicsPreset.fpsLimit) {
            return false;
        }
        return this.loadScale == graphicsPreset.loadScale;
    }

    public final int hashCode() {
        // The hash chains the five fields with a multiplier of 31 and also folds in the fixed
        // values false and true; these are the same for every preset, so they do not change which
        // presets hash alike.
        return Boolean.hashCode(this.loadScale) + HashStringUtils.hashBoolean(HashStringUtils.hashBoolean(HashStringUtils.hashInt(this.fpsLimit, HashStringUtils.hashBoolean(HashStringUtils.hashBoolean(Integer.hashCode(this.sceneScalePercent) * 31, 31, this.multisampling), 31, this.fsr), 31), 31, false), 31, true);
    }

    public final String toString() {
        // lowMemory and heatScale are printed as the fixed values false and true, and neither is a
        // field of this class.
        return "Preset(sceneScalePercent=" + this.sceneScalePercent + ", multisampling=" + this.multisampling + ", fsr=" + this.fsr + ", fpsLimit=" + this.fpsLimit + ", lowMemory=" + false + ", heatScale=" + true + ", loadScale=" + this.loadScale + ")";
    }
}
