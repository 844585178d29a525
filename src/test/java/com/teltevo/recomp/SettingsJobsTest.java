/*
 * Drives the Settings screen under Robolectric and reads the results back through GameSettings and
 * its SharedPreferences, which is what the game screen reads. Helpers seed device facts (a stored
 * GPU name tagged with this build's fingerprint and the RAM the shadowed ActivityManager reports),
 * move seek bars and fire their listener as a drag would, and flip switches by click. The tests
 * cover tab selection, tier detection and presets, the value each control writes, developer
 * options, save backup and restore through the document picker, pruning of automatic backups, the
 * status panel and maintenance actions. Several tests open a second activity to check what a fresh
 * start keeps.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.confirm;
import static com.teltevo.recomp.TestHost.gameRoot;
import static com.teltevo.recomp.TestHost.gameRunning;
import static com.teltevo.recomp.TestHost.idle;
import static com.teltevo.recomp.TestHost.read;
import static com.teltevo.recomp.TestHost.text;
import static com.teltevo.recomp.TestHost.unzip;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static com.teltevo.recomp.TestHost.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import app.archive.SnapshotLoader;
import app.ui2.DeviceSpecs;
import app.ui2.DeviceTierResult;
import app.ui2.GameSettings;
import app.ui2.GameSupport;
import app.ui2.PerformanceTier;
import app.ui2.SaveBackups;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings jobs: tabs, device tier and presets, and the options each tab writes for the game screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Every launch goes through TestHost.prepare first, including second and third starts within a
     * single test.
     */
    private static SettingsActivity start(Intent intent) {
        TestHost.prepare();
        return TestHost.start(SettingsActivity.class, intent);
    }

    private static SharedPreferences prefs() {
        // Reads through a new GameSettings on the application context, so the checks see the same
        // preferences the screen wrote.
        return new GameSettings(RuntimeEnvironment.getApplication()).preferences;
    }

    /** Stored device facts: a known GPU name for this build and the RAM the ActivityManager reports. */
    private static void device(String gpu, long ramMb) {
        // Tagging the name with the current Build.FINGERPRINT makes it count as known for this
        // build. The tier test shows that a name tagged with another build is ignored and queried
        // again.
        prefs().edit().putString("gpuNameBuild", Build.FINGERPRINT).putString("gpuName", gpu).commit();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // MB are turned into bytes. For example, 8192 MB gives 8,589,934,592 bytes, which the
        // preset panel shows as 8.0.
        memory.totalMem = ramMb * 1048576L;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
    }

    private static void slide(SettingsActivity a, int id, int progress) {
        SeekBar bar = a.findViewById(id);
        bar.setProgress(progress);
        // After setProgress moves the bar, the listener is called by hand with fromUser set to
        // true, as a drag by the user would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * performClick flips the switch and runs its listener, just as a tap does.
     */
    private static void toggle(SettingsActivity a, int id) {
        ((SwitchCompat) a.findViewById(id)).performClick();
    }

    @Test
    public void tabsShowOnePanelAndBackCloses() {
        // Tab index 2 opens the controls panel. Every other panel, and the header that belongs to
        // the video panel, stays hidden.
        SettingsActivity a = start(new Intent().putExtra("pes17.tab", 2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_controls).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.panel_video).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.panel_video_header).getVisibility());

        a.findViewById(R.id.tab_performance).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_performance).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.panel_controls).getVisibility());
        // The selected tab's text uses the badge_ok_text colour and the other tabs use
        // badge_warn_text.
        assertEquals(a.getColor(R.color.badge_ok_text), ((Button) a.findViewById(R.id.tab_performance)).getCurrentTextColor());
        assertEquals(a.getColor(R.color.badge_warn_text), ((Button) a.findViewById(R.id.tab_controls)).getCurrentTextColor());

        a.findViewById(R.id.tab_video).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_video).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_video_header).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.panel_storage).getVisibility());

        a.findViewById(R.id.back_button).performClick();
        assertTrue(a.isFinishing());

        // A tab index past the last one opens the last tab.
        SettingsActivity far = start(new Intent().putExtra("pes17.tab", 9));
        // Index 9 is past the last tab, so the screen opens the last one, storage.
        assertEquals(View.VISIBLE, far.findViewById(R.id.panel_storage).getVisibility());
    }

    @Test
    public void firstRunAppliesDetectedTierAndPresetButtonsApplyTheirTier() {
        // On first start the stored GPU name and 8 GB of RAM give LOW, which is written as the
        // preset together with its scene scale of 60.
        device("PowerVR Rogue GE8320", 8192);
        SettingsActivity a = start(new Intent());
        SharedPreferences p = prefs();
        assertEquals("LOW", p.getString("performancePreset", ""));
        assertEquals(60, p.getInt("sceneScale", 0));
        assertTrue(text(a, R.id.preset_device).contains("PowerVR Rogue GE8320"));
        assertTrue(text(a, R.id.preset_device).contains("8.0"));
        assertTrue(text(a, R.id.preset_label).contains(a.getString(R.string.preset_low)));

        // The HIGH button writes the whole HIGH set at once. The idle call lets posted work run
        // before the preferences are read, and afterwards the activity's intent carries tab 0.
        a.findViewById(R.id.preset_high).performClick();
        idle();
        assertEquals("HIGH", p.getString("performancePreset", ""));
        assertEquals(75, p.getInt("sceneScale", 0));
        assertTrue(p.getBoolean("multisampling", false));
        assertFalse(p.getBoolean("fsr", true));
        assertEquals(60, p.getInt("fpsLimit", 0));
        assertFalse(p.getBoolean("lowMemory", true));
        assertTrue(p.getBoolean("heatScale", false));
        assertFalse(p.getBoolean("loadScale", true));
        assertEquals(0, a.getIntent().getIntExtra("pes17.tab", -1));

        // A graphics change by hand turns the preset into CUSTOM; the next start keeps the user's values.
        SettingsActivity b = start(new Intent());
        // The preset is HIGH, so multisampling starts on. Toggling it turns it off and marks the
        // preset CUSTOM. The third start must keep both instead of applying the detected tier
        // again.
        toggle(b, R.id.msaa_switch);
        assertEquals("CUSTOM", p.getString("performancePreset", ""));
        assertTrue(text(b, R.id.preset_label).contains(b.getString(R.string.preset_custom)));
        assertFalse(p.getBoolean("multisampling", true));
        start(new Intent());
        assertEquals("CUSTOM", p.getString("performancePreset", ""));
        assertFalse(p.getBoolean("multisampling", true));
    }

    /** The tier the CPU rule gives for the specs found on this machine (it reads /sys, which a test can't set). */
    private static PerformanceTier cpuCap(DeviceSpecs s) {
        // The CPU rule: a fastest core clock from 1 to 1999 MHz gives LOW. Otherwise 1 or 2 fast
        // cores give MEDIUM, and anything else gives HIGH. A value of 0 falls through, so for
        // example 0 MHz with 0 fast cores gives HIGH.
        if (s.fastestMHz >= 1 && s.fastestMHz < 2000) {
            return PerformanceTier.LOW;
        }
        return s.fastCores >= 1 && s.fastCores < 3 ? PerformanceTier.MEDIUM : PerformanceTier.HIGH;
    }

    private static void assertTier(PerformanceTier gpuAndRam, String reason, String gpu, long ramMb) {
        device(gpu, ramMb);
        GameSettings settings = new GameSettings(RuntimeEnvironment.getApplication());
        DeviceTierResult r = GameSupport.detectTier(RuntimeEnvironment.getApplication(), settings);
        PerformanceTier cap = cpuCap(r.specs);
        // The weaker of the two tiers wins. For example, a CPU cap of MEDIUM against a HIGH GPU
        // and RAM result expects MEDIUM.
        PerformanceTier expected = cap.compareTo(gpuAndRam) < 0 ? cap : gpuAndRam;
        assertEquals(gpu + ", " + ramMb + " MB", expected, r.tier);
        // The reported RAM must equal the value seeded by device(), so the check confirms the
        // shadowed MemoryInfo is what was read.
        assertEquals(ramMb, r.specs.totalMemoryMB);
        // The reason names the GPU on a tie; memory only where the CPU rule gave a stronger tier.
        if (reason != null && (cap.compareTo(gpuAndRam) > 0 || reason.startsWith("GPU") && expected == gpuAndRam)) {
            // For example, 3000 MB with a HIGH CPU cap expects LOW with the reason memory. If the
            // CPU rule itself gave LOW, the reason is not checked, since only GPU reasons are
            // asserted on a tie.
            assertEquals(gpu, reason, r.reason);
        }
    }

    @Test
    public void tierRulesTakeTheWeakestOfGpuCpuAndMemory() {
        TestHost.prepare();
        // 12288 MB is above both memory limits, so in these rows only the GPU table and the CPU
        // cap can lower the tier. A GPU name missing from the table gives MEDIUM.
        assertTier(PerformanceTier.HIGH, "GPU", "Adreno (TM) 740", 12288);
        assertTier(PerformanceTier.MEDIUM, "GPU", "Adreno (TM) 720", 12288);
        assertTier(PerformanceTier.HIGH, "GPU", "Adreno (TM) 660", 12288);
        assertTier(PerformanceTier.MEDIUM, "GPU", "Adreno (TM) 642L", 12288);
        assertTier(PerformanceTier.LOW, "GPU", "Adreno (TM) 610", 12288);
        assertTier(PerformanceTier.HIGH, "GPU", "Mali-G715-Immortalis MC11", 12288);
        assertTier(PerformanceTier.HIGH, "GPU", "Samsung Xclipse 920", 12288);
        assertTier(PerformanceTier.MEDIUM, "GPU", "Mali-G76 MP5", 12288);
        assertTier(PerformanceTier.LOW, "GPU", "Mali-G76 MC4", 12288);
        assertTier(PerformanceTier.MEDIUM, "GPU", "Mali-G610 MC6", 12288);
        assertTier(PerformanceTier.LOW, "GPU", "Mali-G57 MC2", 12288);
        assertTier(PerformanceTier.MEDIUM, "GPU not in the table", "Some Future GPU", 12288);
        // Memory: under 3200 MB is low, under 4600 MB medium.
        assertTier(PerformanceTier.LOW, "memory", "Adreno (TM) 740", 3000);
        // 3000 MB is under 3200 and gives LOW; 4096 MB is under 4600 and gives MEDIUM.
        assertTier(PerformanceTier.MEDIUM, "memory", "Adreno (TM) 740", 4096);
        // A stored GPU name from another build is not trusted: it is queried again.
        prefs().edit().putString("gpuNameBuild", "other-build").putString("gpuName", "Adreno (TM) 740").commit();
        // The stored name is tagged with another build, so detection ignores it and the reported
        // GPU must not be the stored one.
        DeviceTierResult r = GameSupport.detectTier(RuntimeEnvironment.getApplication(),
                new GameSettings(RuntimeEnvironment.getApplication()));
        assertFalse(r.specs.gpu.contains("740"));
    }

    @Test
    public void graphicsOptionsWriteWhatTheGameScreenReads() {
        prefs().edit().putString("performancePreset", "HIGH").putInt("ballScale", 200).putFloat("resolutionScale", 0.5f)
                .putInt("renderScale", 2).commit();
        SettingsActivity a = start(new Intent());
        // Stored values are shown when the screen opens.
        assertEquals(15, ((SeekBar) a.findViewById(R.id.resolution_seek)).getProgress());
        assertEquals(10, ((SeekBar) a.findViewById(R.id.ball_scale_seek)).getProgress());
        assertEquals(1, ((SeekBar) a.findViewById(R.id.quality_seek)).getProgress());

        // The mappings follow from the asserts. Resolution progress 15 showed 0.5 and 30 stores
        // 0.65, a step of 0.01 per point. Quality progress equals render scale minus 1. Ball scale
        // progress 10 showed 200 and 20 stores 300. Scene scale progress 4 stores 70. FSR
        // sharpness 15 stores 1.5. FPS limit progress 3 stores 45.
        slide(a, R.id.resolution_seek, 30);
        slide(a, R.id.quality_seek, 2);
        slide(a, R.id.scene_scale_seek, 4);
        toggle(a, R.id.widescreen_switch);
        slide(a, R.id.ball_scale_seek, 20);
        toggle(a, R.id.fsr_switch);
        slide(a, R.id.fsr_sharpness_seek, 15);
        toggle(a, R.id.frame_generation_switch);
        slide(a, R.id.fps_limit_seek, 3);
        toggle(a, R.id.prefer_60hz_switch);

        GameSettings g = new GameSettings(a);
        assertEquals(0.65f, g.getResolutionScale(), 0.001f);
        assertEquals(3, g.getRenderScale());
        assertEquals(70, g.getSceneScale());
        // Widescreen was never stored, so the switch showed on, and a single toggle stores false.
        assertFalse(g.preferences.getBoolean("widescreen", true));
        assertEquals(300, g.preferences.getInt("ballScale", 0));
        assertTrue(g.preferences.getBoolean("fsr", false));
        assertEquals(1.5f, g.getFsrSharpness(), 0.001f);
        assertTrue(g.preferences.getBoolean("frameGeneration", false));
        assertEquals(45, g.getFpsLimit());
        assertFalse(g.preferences.getBoolean("prefer60Hz", true));
        // A change made by hand to any graphics control moves the preset to CUSTOM.
        assertEquals("CUSTOM", g.getPreset());
        // The scene scale label shows 70 once all non-digits are stripped.
        assertEquals("70", text(a, R.id.scene_scale_value).replaceAll("\\D", ""));
    }

    @Test
    public void performanceOptionsWriteWhatTheGameScreenReads() {
        prefs().edit().putString("performancePreset", "HIGH").putInt("arenaMB", 192).putBoolean("heatScale", false)
                .putBoolean("loadScale", true).putInt("textureBudgetMB", 384).commit();
        SettingsActivity a = start(new Intent());
        // Stored values are shown on opening: arenaMB 192 checks arena_192, and a texture budget
        // of 384 MB puts the bar at progress 3. Progress 0 then stores a budget of 0.
        assertEquals(R.id.arena_192, ((RadioGroup) a.findViewById(R.id.arena_group)).getCheckedRadioButtonId());
        assertFalse(((SwitchCompat) a.findViewById(R.id.heat_scale_switch)).isChecked());
        assertTrue(((SwitchCompat) a.findViewById(R.id.load_scale_switch)).isChecked());
        assertEquals(3, ((SeekBar) a.findViewById(R.id.texture_budget_seek)).getProgress());

        a.findViewById(R.id.arena_320).performClick();
        slide(a, R.id.texture_budget_seek, 0);
        toggle(a, R.id.low_memory_switch);
        toggle(a, R.id.prewarm_shaders_switch);
        toggle(a, R.id.heat_scale_switch);
        toggle(a, R.id.load_scale_switch);
        toggle(a, R.id.perf_hint_switch);
        toggle(a, R.id.crowd_switch);

        GameSettings g = new GameSettings(a);
        assertEquals(320, g.preferences.getInt("arenaMB", 0));
        assertEquals(0, g.getTextureBudgetMb());
        assertTrue(g.preferences.getBoolean("lowMemory", false));
        assertTrue(g.preferences.getBoolean("prewarmAllShaders", false));
        assertTrue(g.isHeatScale());
        assertFalse(g.isLoadScale());
        assertFalse(g.preferences.getBoolean("perfHint", true));
        assertFalse(g.preferences.getBoolean("crowd", true));
        // Performance controls also move the preset to CUSTOM.
        assertEquals("CUSTOM", g.getPreset());
    }

    @Test
    public void developerSwitchShowsToolsAndExperimentalOptionsAreStored() {
        SettingsActivity a = start(new Intent());
        // The experimental panel stays hidden until the developer switch is turned on.
        assertEquals(View.GONE, a.findViewById(R.id.experimental_panel).getVisibility());
        toggle(a, R.id.developer_switch);
        assertTrue(prefs().getBoolean("developerTools", false));
        for (int id : new int[] {R.id.tools_title, R.id.tools_hint, R.id.experimental_panel, R.id.experimental_header,
                R.id.black_guard_switch, R.id.black_guard_hint}) {
            // Turning the switch on shows the tools title and hint, the experimental panel and
            // header, and the black guard switch and its hint.
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        toggle(a, R.id.exp_legacy);
        toggle(a, R.id.exp_no_table);
        toggle(a, R.id.exp_bc_hw);
        toggle(a, R.id.exp_dynamic_depth);
        toggle(a, R.id.black_guard_switch);
        toggle(a, R.id.gamepad_player2_switch);
        SharedPreferences p = prefs();
        for (String key : new String[] {"expLegacy", "expNoTable", "expBcHw", "expDynamicDepth", "blackGuard",
                "padAsPlayer2"}) {
            // Each of these switches starts off and is stored as true after one toggle.
            assertTrue(key, p.getBoolean(key, false));
        }
        // The developer views stay shown on the next start.
        assertEquals(View.VISIBLE, start(new Intent()).findViewById(R.id.experimental_panel).getVisibility());
    }

    @Test
    public void inputHudAudioAndButtonStyleAreStored() {
        // hudLevel 3 checks hud_full, and picking minimal stores level 1. The stored button style
        // checks its own radio button, and picking the other style makes isPlayStation true.
        prefs().edit().putInt("hudLevel", 3).putString("buttonStyle", "xbox").commit();
        SettingsActivity a = start(new Intent());
        assertEquals(R.id.hud_full, ((RadioGroup) a.findViewById(R.id.hud_group)).getCheckedRadioButtonId());
        assertEquals(R.id.button_style_xbox, ((RadioGroup) a.findViewById(R.id.button_style_group)).getCheckedRadioButtonId());

        toggle(a, R.id.touch_controls_switch);
        toggle(a, R.id.gamepad_switch);
        toggle(a, R.id.vibration_switch);
        toggle(a, R.id.audio_switch);
        a.findViewById(R.id.hud_minimal).performClick();
        a.findViewById(R.id.button_style_playstation).performClick();

        GameSettings g = new GameSettings(a);
        assertFalse(g.isTouchControls());
        assertFalse(g.isPadEnabled());
        assertFalse(g.preferences.getBoolean("vibration", true));
        assertFalse(g.preferences.getBoolean("audio", true));
        assertEquals(1, g.getHudLevel());
        assertTrue(g.isPlayStation());

        a.findViewById(R.id.controls_button).performClick();
        // The controls button opens the editor screen.
        assertEquals(ControlsEditorActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupZipsTheSavesAndRestorePutsABackupBack() throws Exception {
        SettingsActivity a = start(new Intent());
        // The folder holds two slots plus a slot1.bak copy and a patch-backups folder. The zip
        // holds only the two slots under saves/, so the toast reports 2.
        File saves = SaveBackups.getSavesDir(a, new GameSettings(a));
        write(new File(saves, "slot1/data.bin"), "one");
        write(new File(saves, "slot2/sub/data.bin"), "two");
        write(new File(saves, "slot1.bak/data.bin"), "old");
        write(new File(saves, "patch-backups/x.cpk"), "cpk");

        // Backup: the document picker, then the zip written into the picked document.
        a.findViewById(R.id.backup_saves).performClick();
        // The suggested file name ends in eight digits, a dash, six digits and .zip.
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("pes2018-saves-\\d{8}-\\d{6}\\.zip"));
        Uri doc = Uri.parse("content://documents/backup.zip");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Whatever the screen writes to the picked document URI is captured in memory.
        shadowOf(a.getContentResolver()).registerOutputStream(doc, zipped);
        // The zip is written off the main thread, so the wait is for a toast beyond the current
        // count.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(a.getString(R.string.backup_saves_done, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("saves/slot1/data.bin", "saves/slot2/sub/data.bin"),
                new ArrayList<>(unzip(new ByteArrayInputStream(zipped.toByteArray())).keySet()));

        // Restore from a picked file: list, picker, confirm, and the saves are replaced.
        write(new File(saves, "slot1/data.bin"), "changed");
        // slot1 now holds different content, so a restore has to bring back "one".
        a.findViewById(R.id.restore_saves).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the restore list opens the document picker for a zip file.
        list.getListView().performItemClick(null, 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Uri picked = Uri.parse("content://documents/picked.zip");
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(zipped.toByteArray()));
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        int toasts2 = ShadowToast.shownToastCount();
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() > toasts2);
        assertEquals(a.getString(R.string.restore_saves_done, 2), ShadowToast.getTextOfLatestToast());
        assertEquals("one", read(new File(saves, "slot1/data.bin")));
        assertEquals("two", read(new File(saves, "slot2/sub/data.bin")));
        // The replaced saves are moved to a sibling folder named saves.before-restore-..., and
        // there must be exactly one, holding the changed slot1.
        File[] aside = saves.getParentFile().listFiles((d, n) -> n.startsWith("saves.before-restore-"));
        assertEquals(1, aside.length);
        assertEquals("changed", read(new File(aside[0], "slot1/data.bin")));
        kotlin.io.FilesKt.deleteRecursively(aside[0]); // the next restore may put its own aside in the same second
        // The summary lists the restored slot names.
        assertTrue(((TextView) a.findViewById(R.id.saves_summary)).getText().toString().contains("slot1, slot2"));

        // Restore from an automatic backup: the list names it and restores it.
        SaveBackups.backupSaves(a, new GameSettings(a));
        write(new File(saves, "slot2/sub/data.bin"), "changed");
        a.findViewById(R.id.restore_saves).performClick();
        list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        list.getListView().performItemClick(null, 1, 1);
        int toasts3 = ShadowToast.shownToastCount();
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() > toasts3);
        assertEquals(a.getString(R.string.restore_saves_done, 2), ShadowToast.getTextOfLatestToast());
        assertEquals("two", read(new File(saves, "slot2/sub/data.bin")));
    }

    @Test
    public void restoreRefusesForeignArchivesAndAutoBackupsKeepFive() throws Exception {
        TestHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        GameSettings settings = new GameSettings(app);
        File saves = SaveBackups.getSavesDir(app, settings);
        write(new File(saves, "slot1/data.bin"), "live");
        byte[] x = {'x'};
        // Three archives are refused with IllegalArgumentException: one with entries outside
        // saves/, one with a saves/../ path and one with no entries. After each refusal the live
        // save is unchanged.
        for (byte[] bad : new byte[][] {zip(Map.of("other/x.bin", x)), zip(Map.of("saves/../escape.bin", x)), zip(Map.of())}) {
            try {
                SaveBackups.restoreSaves(saves, new ByteArrayInputStream(bad));
                throw new AssertionError("restored a bad archive");
            } catch (IllegalArgumentException expected) {
                assertEquals("live", read(new File(saves, "slot1/data.bin")));
            }
        }
        // A refused archive leaves no escaped file beside the saves folder and no saves.restoring
        // folder.
        assertFalse(new File(saves.getParentFile(), "escape.bin").exists());
        assertFalse(new File(saves.getParentFile(), "saves.restoring").exists());

        // Automatic backups: old ones beyond five are deleted, newest kept.
        File dir = SaveBackups.backupDir(app);
        // Six old automatic backups plus the new one make seven. Only five are kept, newest first,
        // so the first entry is the new one and the two oldest files are deleted.
        dir.mkdirs();
        for (int i = 1; i <= 6; i++) {
            write(new File(dir, "auto-2020010" + i + "-000000.zip"), "z");
        }
        SaveBackups.backupSaves(app, settings);
        List<File> kept = SaveBackups.listBackups(app);
        assertEquals(5, kept.size());
        assertFalse(kept.get(0).getName(), kept.get(0).getName().startsWith("auto-2020"));
        assertFalse(new File(dir, "auto-20200101-000000.zip").exists());
        assertFalse(new File(dir, "auto-20200102-000000.zip").exists());

        // While the game process holds the saves, a restore only says so.
        gameRunning(app, true);
        SettingsActivity a = start(new Intent());
        a.findViewById(R.id.restore_saves).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        click(confirm(null, a.getString(R.string.restore_saves_game_running)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("live", read(new File(saves, "slot1/data.bin")));
    }

    @Test
    public void statusPanelShowsPatchEditAndStorage() throws Exception {
        // The snapshot cache is cleared and the game root is made under the external files folder,
        // so the status panel loads that folder.
        SnapshotLoader.cachedSnapshot = null;
        TestHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        File game = new File(gameRoot(app, app.getExternalFilesDir(null)), "game");
        SettingsActivity a = start(new Intent());
        String loading = a.getString(R.string.status_loading);
        // The panel fills off the main thread; the wait ends when the storage text no longer shows
        // the loading placeholder.
        waitFor(() -> !text(a, R.id.storage_text).equals(loading));
        // No patch or edit data is installed, so both slots read as not installed and there is no
        // previous backup.
        assertEquals(a.getString(R.string.slot_status_fmt, a.getString(R.string.slot_patch),
                a.getString(R.string.status_not_installed)), text(a, R.id.patch_state));
        assertEquals(a.getString(R.string.slot_status_fmt, a.getString(R.string.slot_edit),
                a.getString(R.string.status_not_installed)), text(a, R.id.edit_state));
        assertEquals(a.getString(R.string.previous_none), text(a, R.id.previous_detail));
        String storage = text(a, R.id.storage_text);
        assertTrue(storage, storage.contains(a.getString(R.string.storage_free)));
        assertTrue(storage, storage.contains(a.getString(R.string.storage_game_files)));
        assertTrue(text(a, R.id.paths).contains(game.getAbsolutePath()));
    }

    @Test
    public void maintenanceClearsShaderCacheAndLogsAndOpensCaptures() throws Exception {
        SettingsActivity a = start(new Intent());
        File files = a.getFilesDir();
        // Cache files sit in both the external and the internal files folders. The log files
        // differ in name and suffix, and notes.txt must survive the log clear.
        File[] caches = {write(new File(a.getExternalFilesDir(null), "shader_cache.bin"), "c"),
                write(new File(files, "shader_cache.bin"), "c"), write(new File(files, "pipeline.cache"), "c")};
        File[] logs = {write(new File(files, "game.log"), "l"), write(new File(files, "launcher.log.1"), "l"),
                write(new File(files, "events-game.txt"), "l"), write(new File(files, "last-crash-1.txt"), "l")};
        File keep = write(new File(files, "notes.txt"), "keep");

        a.findViewById(R.id.clear_shader_cache).performClick();
        assertEquals(a.getString(R.string.shader_cache_cleared), ShadowToast.getTextOfLatestToast());
        for (File f : caches) {
            assertFalse(f.getName(), f.exists());
        }
        a.findViewById(R.id.clear_logs).performClick();
        assertEquals(a.getString(R.string.logs_cleared), ShadowToast.getTextOfLatestToast());
        for (File f : logs) {
            assertFalse(f.getName(), f.exists());
        }
        assertTrue(keep.exists());

        a.findViewById(R.id.manage_captures).performClick();
        assertEquals(CapturesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A message left by an export that ended after its screen closed is shown once on resume.
        write(new File(files, "last-export.txt"), "/sdcard/Download/PES18/report.zip");
        a.onResume();
        assertEquals(a.getString(R.string.captures_saved_to, "/sdcard/Download/PES18/report.zip"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "last-export.txt").exists());
    }
}
