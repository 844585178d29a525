/*
 * Gives typed access to the game's settings, all stored in the SharedPreferences file "pes17".
 * Getters supply defaults, clamp numbers into their allowed ranges and fall back to older keys
 * when a newer key was never written. Setters clamp the same way and write with apply(). The later
 * one-line methods return the same values under other names and add no logic.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class GameSettings {

    public final SharedPreferences preferences;

    public GameSettings(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Mode 0 is MODE_PRIVATE; the framework returns one preferences object per name, so every
        // instance reads and writes the same values.
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("pes17", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.preferences = sharedPreferences;
    }

    public final boolean isDeveloperToolsEnabled() {
        return this.preferences.getBoolean("developerTools", false);
    }

    public final String getDriverDirectory() {
        String string = this.preferences.getString("driverDirectory", "");
        return string == null ? "" : string;
    }

    public final int getFpsLimit() {
        SharedPreferences sharedPreferences = this.preferences;
        // A stored fpsLimit wins and is clamped to 30..60, so 90 reads as 60; without it, the
        // older cap30 flag gives 30 when true and 60 otherwise.
        if (sharedPreferences.contains("fpsLimit")) {
            return RangesKt.coerceIn(sharedPreferences.getInt("fpsLimit", 60), 30, 60);
        }
        return sharedPreferences.getBoolean("cap30", false) ? 30 : 60;
    }

    public final float getFsrSharpness() {
        // Defaults to 0.2 and is clamped to 0..2.
        return RangesKt.coerceIn(this.preferences.getFloat("fsrSharpness", 0.2f), 0.0f, 2.0f);
    }

    public final String getGameDirectory() {
        String string = this.preferences.getString("gameDirectory", "");
        return string == null ? "" : string;
    }

    public final boolean isGamepadEnabled() {
        return this.preferences.getBoolean("gamepad", true);
    }

    public final boolean isHeatScaleEnabled() {
        SharedPreferences sharedPreferences = this.preferences;
        // Until heatScale is written, the older dynamicScale flag decides, so heat and load
        // scaling both follow it until each is set on its own.
        return sharedPreferences.getBoolean("heatScale", sharedPreferences.getBoolean("dynamicScale", false));
    }

    public final int getHudLevel() {
        SharedPreferences sharedPreferences = this.preferences;
        // Without hudLevel, the older showStats flag sets the default, 2 when true and 0 when
        // false; stored values are clamped to 0..3, so 5 reads as 3.
        return RangesKt.coerceIn(sharedPreferences.getInt("hudLevel", sharedPreferences.getBoolean("showStats", true) ? 2 : 0), 0, 3);
    }

    public final boolean isLoadScaleEnabled() {
        SharedPreferences sharedPreferences = this.preferences;
        return sharedPreferences.getBoolean("loadScale", sharedPreferences.getBoolean("dynamicScale", false));
    }

    public final boolean isPlayStationButtonStyle() {
        // Only the exact value xbox switches the style; a missing key or any other string counts
        // as PlayStation.
        return !Intrinsics.areEqual(this.preferences.getString("buttonStyle", "playstation"), "xbox");
    }

    public final String getPerformancePreset() {
        String string = this.preferences.getString("performancePreset", "");
        return string == null ? "" : string;
    }

    public final int getRenderScale() {
        // Defaults to 1 and is clamped to 1..3, so 0 or a negative value reads as 1.
        return RangesKt.coerceIn(this.preferences.getInt("renderScale", 1), 1, 3);
    }

    public final float getResolutionScale() {
        float value = this.preferences.getFloat("resolutionScale", 0.0f);
        // Zero or negative, including the unset default of 0, reads as 1.0; positive values pass
        // through with no upper bound.
        return value <= 0.0f ? 1.0f : value;
    }

    public final int getSceneScale() {
        // Defaults to 75 and is clamped to 50..100, the same range that setSceneScale enforces on
        // write.
        return RangesKt.coerceIn(this.preferences.getInt("sceneScale", 75), 50, 100);
    }

    public final int getTextureBudgetMB() {
        // Unlike the other numbers this one is not clamped; it is 0 when unset.
        return this.preferences.getInt("textureBudgetMB", 0);
    }

    public final boolean isTouchControlsEnabled() {
        return this.preferences.getBoolean("touchControls", true);
    }

    public final void setDriverDirectory(String str) {
        Intrinsics.checkNotNullParameter(str, "value");
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after the call already sees the new value.
        this.preferences.edit().putString("driverDirectory", str).apply();
    }

    public final void setDriverLibrary(String str) {
        // There is no null check here; passing null to putString removes the key.
        this.preferences.edit().putString("driverLibrary", str).apply();
    }

    public final void setFpsLimit(int i) {
        // Clamped before storing, so 20 is saved as 30; once written, fpsLimit takes over from
        // cap30 in getFpsLimit.
        this.preferences.edit().putInt("fpsLimit", RangesKt.coerceIn(i, 30, 60)).apply();
    }

    public final void setGameDirectory(String str) {
        Intrinsics.checkNotNullParameter(str, "value");
        this.preferences.edit().putString("gameDirectory", str).apply();
    }

    public final void setPendingFolder(String str) {
        Intrinsics.checkNotNullParameter(str, "value");
        this.preferences.edit().putString("pendingFolder", str).apply();
    }

    public final void setPerformancePreset(String str) {
        Intrinsics.checkNotNullParameter(str, "value");
        this.preferences.edit().putString("performancePreset", str).apply();
    }

    public final void setSceneScale(int i) {
        this.preferences.edit().putInt("sceneScale", RangesKt.coerceIn(i, 50, 100)).apply();
    }

    // The same settings under the names other screens read them by.
    public final boolean isDeveloperMode() { return isDeveloperToolsEnabled(); }

    public final boolean isPadEnabled() { return isGamepadEnabled(); }

    public final boolean getGamepad() { return isGamepadEnabled(); }

    public final boolean isHeatScale() { return isHeatScaleEnabled(); }

    public final boolean getHeatScale() { return isHeatScaleEnabled(); }

    public final boolean isLoadScale() { return isLoadScaleEnabled(); }

    public final boolean getLoadScale() { return isLoadScaleEnabled(); }

    public final int getHudMode() { return getHudLevel(); }

    public final boolean isPlayStation() { return isPlayStationButtonStyle(); }

    public final boolean isTouchControls() { return isTouchControlsEnabled(); }

    public final boolean getTouchControls() { return isTouchControlsEnabled(); }

    public final int getTextureBudgetMb() { return getTextureBudgetMB(); }

    public final int getTextureMemoryMb() { return getTextureBudgetMB(); }

    public final float getDisplayResolution() { return getResolutionScale(); }

    public final int getInternalScale() { return getRenderScale(); }

    public final String getPreset() { return getPerformancePreset(); }

    public final void setPreset(String str) { setPerformancePreset(str); }

    public final String getGamePath() { return getGameDirectory(); }

    public final String getGameDir() { return getGameDirectory(); }

    public final String getGameRoot() { return getGameDirectory(); }

    public final String getDataPath() { return getGameDirectory(); }

    public final String getGameFolder() { return getGameDirectory(); }

    public final String gameFolderPath() { return getGameDirectory(); }

    public final String getDriverPackage() { return getDriverDirectory(); }

    // The names the settings screen binds its controls by; each reads the preference that the
    // control's change handler writes.
    public final int getScreenScale() { return getSceneScale(); }

    public final int getTargetFps() { return getFpsLimit(); }

    public final boolean isGyroEnabled() { return isHeatScaleEnabled(); }

    public final boolean isOverlayEnabled() { return isTouchControlsEnabled(); }

    public final boolean usesPrimaryButtonStyle() { return isPlayStationButtonStyle(); }

    public final int getQualityLevel() { return getRenderScale(); }

    public final boolean isLoggingEnabled() { return isLoadScaleEnabled(); }
}
