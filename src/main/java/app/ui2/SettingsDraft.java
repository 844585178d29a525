package app.ui2;

/**
 * Graphics settings being edited in the in-game quick-settings dialog before they are applied.
 * The preset buttons, sliders and switches write here; applying sends every field as a gfx_
 * relaunch extra.
 */
public final class SettingsDraft {
    public int sceneScale;
    public int renderScale;
    public int fpsLimit;
    public boolean multisampling;
    public boolean fsr;
    public boolean heatScale;
    public boolean loadScale;
    public boolean crowd;
    public boolean lowMem;
    public String preset;

    /** Starts from the stored settings, the same keys the relaunch extras are written back to. */
    public SettingsDraft(GameSettings prefs) {
        this.sceneScale = prefs.getSceneScale();
        this.renderScale = prefs.getRenderScale();
        this.fpsLimit = prefs.getFpsLimit();
        this.multisampling = prefs.preferences.getBoolean("multisampling", true);
        this.fsr = prefs.preferences.getBoolean("fsr", false);
        this.heatScale = prefs.isHeatScaleEnabled();
        this.loadScale = prefs.isLoadScaleEnabled();
        this.crowd = prefs.preferences.getBoolean("crowd", true);
        this.lowMem = prefs.preferences.getBoolean("lowMemory", false);
        this.preset = prefs.getPerformancePreset();
    }
}
