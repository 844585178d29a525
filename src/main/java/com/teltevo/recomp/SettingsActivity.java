/*
 * Drives a four-tab settings screen. onCreate looks up the tab buttons and panels and binds
 * switches, seek bars and radio groups to values held by a GameSettings instance, handing each
 * control a handler built from this activity. It then fills the patch, edit, backup and storage
 * status views from a cached Snapshot if one exists. onResume rechecks storage permission, redraws
 * the data path line, asks SnapshotLoader for a snapshot and shows a one-time toast read from a
 * file in the app's files directory. Handlers call back into public methods such as
 * markPresetCustom, refreshSavesSummary and refreshPatchState, so the fields assigned in onCreate
 * must be set before those callbacks run.
 */
package com.teltevo.recomp;

import app.ui2.ClickHandler;
import app.ui2.SettingsClickListener;
import app.ui2.SettingsValueHandler;
import app.ui2.DialogActionHandler;
import app.ui2.DeviceTierResult;
import app.ui2.ArenaSizeListener;
import app.ui2.SeekBarTextListener;
import app.ui2.PerformanceTier;
import app.ui2.GameSupport;
import app.ui2.DialogActionListener;
import app.ui2.EditedData;
import app.ui2.PatchData;
import app.ui2.Edit;
import app.ui2.Patch;
import app.ui2.InstalledDataState;
import app.ui2.GameSettings;
import app.ui2.PrefToggleListener;
import app.ui2.SaveBackups;
import app.ui2.SettingsChangeHandler;
import app.ui2.SettingsTabClickListener;
import app.ui2.HudLevelRadioListener;
import app.ui2.SettingsResultHandler;
import app.ui2.ButtonStyleListener;

import app.archive.Snapshot;
import app.archive.SnapshotLoader;
import app.archive.StorageFacts;

import app.format.PatchSupport;

import kotlin.Pair;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.ActivityResultLauncher;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Most view fields below start null and are filled in onCreate. The methods that read them
 * null-check first and throw Kotlin's UninitializedPropertyAccessException with a name, so they
 * may only run after onCreate has assigned what they use.
 */
public final class SettingsActivity extends AppCompatActivity {
    public static final int DEFAULT_TAB;
    public static final int UNSET_REQUEST = 0;
    /**
     * Created once in onCreate, and every preference read in this class goes through it. Methods
     * that reach it before then throw instead of reading defaults.
     */
    public GameSettings prefs;
    public TextView presetLabel;
    public TextView pathsText;
    public TextView storageAccess;
    public Button grantStorage;
    public TextView savesSummary;
    public boolean dirty;

    /**
     * Filled in onCreate in the same order as tabPanels, so index i in one list matches index i in
     * the other. selectTab relies on that pairing.
     */
    public final java.util.ArrayList tabButtons = new java.util.ArrayList();
    public final java.util.ArrayList tabPanels = new java.util.ArrayList();

    static {
        DEFAULT_TAB = 0;
    }

    /**
     * Shows only the panel at index i and hides the rest. It then restyles the buttons: the one at
     * i gets the selected background and text color, and the others get a transparent background
     * and the other color. An i outside 0..size-1 hides every panel and marks no button as
     * selected, which is why onCreate clamps the start index.
     */
    public final void selectTab(int i) {
        int ii;
        for (ii = 0; ii < tabPanels.size(); ii++) {
            View view = ((View)tabPanels
                    .get(ii));
            int i2 = (ii == i) ? View.VISIBLE : View.GONE;
            view.setVisibility(i2);
        }

        // This view belongs to the first tab only: it is visible when i is 0 and gone for any
        // other tab.
        findViewById(2131230938).setVisibility((i == 0)
                ? View.VISIBLE : View.GONE);

        // ii is reset and reused as a running index because tabButtons is walked with a for-each
        // loop that has no counter of its own.
        ii = 0;
        for (Object object : tabButtons) {
            Button button = ((Button)
                    object);
            if (ii++ == i) {
                button.setBackgroundResource(2131165276);
                button.setTextColor(

                            getColor    ( 2131034182)
                );
            } else {
                // Color 0 is fully transparent, which clears the selected background that an
                // earlier call may have set.
                button.setBackgroundColor(0);
                button.setTextColor(

                            getColor    ( 2131034186)
                );
            }
        }
    }

    /**
     * Finds the switch by id i, sets its state to z, then attaches a PrefToggleListener wrapping
     * mapper. The state is set before the listener is attached, so restoring the stored value does
     * not run mapper.
     */
    public final void bindSwitch(int i, boolean z,
                            Function1 mapper) {
        Object viewById = findViewById(i);
        Intrinsics.checkNotNullExpressionValue(viewById, "findViewById(...)");
        SwitchCompat switchCompat = (SwitchCompat)
                viewById;
        switchCompat.setChecked(z);
        switchCompat.setOnCheckedChangeListener(new PrefToggleListener(1,
                mapper));
    }

    /**
     * Matches hashCode first and then equals, so a different text that shares a hash still gets
     * the default string. HIGH, LOW and MEDIUM each get their own string; any other name, such as
     * CUSTOM, gets the shared default. A null argument throws from hashCode.
     */
    public final String presetDisplayName(String string) {
        int i;
        switch (string.hashCode()) {
            case 2217378:
                if (string.equals("HIGH")) {
                    i = 2131558823;
                    break;

                }
            // The default arm sits between the cases, but each case either breaks on a match or
            // ends with the same default value, so every unmatched name yields one string.
            default:
                i = 2131558820;
                break;

            case 75572:
                if (string.equals("LOW")) {
                    i = 2131558825;
                    break;

                }
            i = 2131558820;
            break;

            case -2024701067:
                if (string.equals("MEDIUM")) {
                    i = 2131558826;
                    break;

                }
            i = 2131558820;
            break;

        }
        String string3 = getString(i);
        Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
        return string3;
    }

    /**
     * Registered as field initializers, so the launchers exist before the activity starts, as the
     * activity-result API requires. Each result goes to a SettingsResultHandler on this activity
     * with its own index 0, 1 or 2. This first contract asks the user to create a document of type
     * application/zip.
     */
    public final ActivityResultLauncher pickFileLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument("application/zip"),
            new SettingsResultHandler(this, 0));
    /**
     * OpenDocument lets the user pick an existing document; the chosen Uri goes to the handler
     * built with index 1.
     */
    public final ActivityResultLauncher pickFolderLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
            new SettingsResultHandler(this, 1));
    /**
     * StartActivityForResult launches any intent and delivers its result to the handler built with
     * index 2.
     */
    public final ActivityResultLauncher requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new SettingsResultHandler(this, 2));

    /**
     * Builds the whole screen in one pass: tabs, device tier label, preset buttons, preference
     * controls, developer-only views, storage and path rows, saves summary and patch status. Each
     * view is looked up and stored in its field before any method that reads it is called. For
     * example, savesSummary is set before refreshSavesSummary, and the seven status views are set
     * before bindPatchStatus or the placeholder text.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427363);
        GameSupport.applyEdgeToEdge(this, true);
        findViewById(2131230792).setOnClickListener(new SettingsClickListener(this, 10));
        prefs = new GameSettings(this );
        setTitle(getString(2131558544));
        // Four tab buttons in display order; the panel ids that follow use the same order.
        java.util.Iterator it = CollectionsKt.listOf(new Integer[]{2131231056, 2131231054, 2131231052, 2131231055}).iterator();
        while (it.hasNext()) {
            int intValue = ((Number) it.next()).intValue();
            java.util.ArrayList arrayList = tabButtons;
            View viewById = findViewById(intValue);
            Intrinsics.checkNotNullExpressionValue(viewById, "findViewById(...)");
            arrayList.add(viewById);
        }
        java.util.Iterator it2 = CollectionsKt.listOf(new Integer[]{2131230937, 2131230935, 2131230934, 2131230936}).iterator();
        while (it2.hasNext()) {
            int intValue2 = ((Number) it2.next()).intValue();
            java.util.ArrayList arrayList2 = tabPanels;
            View viewById2 = findViewById(intValue2);
            Intrinsics.checkNotNullExpressionValue(viewById2, "findViewById(...)");
            arrayList2.add(viewById2);
        }
        // Each tab button gets a SettingsTabClickListener built with that button's index in
        // tabButtons.
        int i = 0;
        for (Object next : tabButtons) {
            int i2 = i + 1;
            // Guards against the index wrapping past Integer.MAX_VALUE; with four buttons this
            // branch never runs.
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            } else {
                ((Button) next).setOnClickListener(new SettingsTabClickListener(this, i));
                i = i2;
            }
        }
        // The starting tab comes from the pes17.tab intent extra, default 0, clamped to the panel
        // range. With four panels, an extra of 7 selects tab 3 and -1 selects tab 0.
        selectTab(RangesKt.coerceIn(getIntent().getIntExtra("pes17.tab", 0), 0, tabPanels.size() - 1));

        GameSupport.applyDefaultTier(this, (GameSettings) prefs);
        // The DeviceTierResult supplies the tier name, the reason and the hardware specs that fill
        // the label below.
        DeviceTierResult deviceTier = GameSupport.detectTier(this, (GameSettings) prefs);
        TextView textView = (TextView) findViewById(2131230968);
        String displayName = presetDisplayName(deviceTier.tier.name());
        String str = deviceTier.specs.gpu;
        // An empty GPU name is replaced by a fixed string, so that slot of the label still has
        // text.
        if (str.length() == 0) {
            str = getString(2131558822);
            Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
        }
        // Total memory is converted from MB to GB as a double, so 6144 MB becomes 6.0. The other
        // specs are passed as they are.
        textView.setText(getString(2131558821, new Object[]{displayName, deviceTier.reason, str, deviceTier.specs.fastCores, deviceTier.specs.fastestMHz, Double.valueOf(((double) deviceTier.specs.totalMemoryMB) / ((double) 1024))}));
        presetLabel = (TextView) findViewById(2131230970);
        TextView textView2 = presetLabel;
        if (textView2 != null) {
            // The preset label shows the stored preset through presetDisplayName. Each of the
            // three preset buttons then gets a ClickHandler carrying its PerformanceTier.
            textView2.setText(getString(2131558824, new Object[]{presetDisplayName(prefs.getPreset())}));
            for (Pair pair : (List<Pair>) CollectionsKt.listOf(new Pair[]{new Pair(2131230971, PerformanceTier.LOW), new Pair(2131230972, PerformanceTier.MEDIUM), new Pair(2131230969, PerformanceTier.HIGH)})) {
                ((Button) findViewById(((Number) pair.getFirst()).intValue())).setOnClickListener(new ClickHandler(this, (PerformanceTier) pair.getSecond(), 1));
            }
            // Seek bars hold an offset index, not the raw value. Resolution scale maps as
            // round(scale*100 - 35) with max 65, so 1.0 gives 65 and 0.35 gives 0. The first
            // handler formats the label, and the second is passed on to SeekBarTextListener.
            bindSeekBar(2131230984, 2131230985, 65, MathKt.roundToInt((prefs.getResolutionScale() * ((float) 100)) - ((float) 35)), new SettingsChangeHandler(this, 15), new SettingsChangeHandler(this, 24));
            bindSwitch(2131231096, prefs.preferences.getBoolean("widescreen", true), new SettingsChangeHandler(this, 26));
            // Ball scale is clamped to 100..300 first, then counted in steps of 10: the default
            // 150 gives progress 5 and 300 gives the maximum 20.
            bindSeekBar(2131230794, 2131230795, 20, (RangesKt.coerceIn(prefs.preferences.getInt("ballScale", 150), 100, 300) - 100) / 10, new SettingsChangeHandler(this, 27), new SettingsChangeHandler(this, 28));
            // Screen scale counts steps of 5 from 50 with integer division: 50 gives 0, 77 gives 5
            // and 100 gives the maximum 10. Values outside that range are clamped by bindSeekBar.
            bindSeekBar(2131231006, 2131231007, 10, (prefs.getScreenScale() - 50) / 5, new SettingsChangeHandler(this, 29), new SettingsValueHandler(this, 0));
            GameSettings prefs2 = prefs;
            bindSwitch(2131230924, prefs2.preferences.getBoolean("multisampling", true), new SettingsValueHandler(this, 1));
            GameSettings prefs3 = prefs;
            bindSwitch(2131230877, prefs3.preferences.getBoolean("fsr", false), new SettingsValueHandler(this, 2));
            GameSettings prefs4 = prefs;
            bindSwitch(2131230876, prefs4.preferences.getBoolean("frameGeneration", false), new SettingsValueHandler(this, 4));
            GameSettings prefs5 = prefs;
            bindSwitch(2131230798, prefs5.preferences.getBoolean("blackGuard", false), new SettingsValueHandler(this, 5));
            // Radio button ids and arena sizes in MB are parallel arrays: button k pairs with
            // iArr2[k].
            int[] iArr = {2131230787, 2131230783, 2131230784, 2131230785, 2131230786};
            int[] iArr2 = {0, 128, 192, 256, 320};
            View viewById3 = findViewById(2131230788);
            Intrinsics.checkNotNullExpressionValue(viewById3, "findViewById(...)");
            RadioGroup radioGroup = (RadioGroup) viewById3;
            GameSettings prefs6 = prefs;
            // A stored size not in the list makes indexOf return -1, which falls back to the first
            // button. A stored 192 selects the third button.
            int arenaIndex = ArraysKt.indexOf(iArr2, prefs6.preferences.getInt("arenaMB", 0));
            radioGroup.check(iArr[arenaIndex < 0 ? 0 : arenaIndex]);
            // The listener gets both arrays, so it can map the checked button back to its size.
            // check runs before the listener is attached, so restoring the value does not reach
            // it.
            radioGroup.setOnCheckedChangeListener(new ArenaSizeListener(this, iArr2, iArr));
            GameSettings prefs7 = prefs;
            bindSwitch(2131230863, prefs7.preferences.getBoolean("expLegacy", false), new SettingsValueHandler(this, 6));
            GameSettings prefs8 = prefs;
            bindSwitch(2131230864, prefs8.preferences.getBoolean("expNoTable", false), new SettingsChangeHandler(this, 1));
            GameSettings prefs9 = prefs;
            bindSwitch(2131230861, prefs9.preferences.getBoolean("expBcHw", false), new SettingsChangeHandler(this, 2));
            GameSettings prefs10 = prefs;
            bindSwitch(2131230862, prefs10.preferences.getBoolean("expDynamicDepth", false), new SettingsChangeHandler(this, 3));
            // FSR sharpness is held in tenths: 0.5 gives 5 and 2.0 gives the maximum 20.
            bindSeekBar(2131230878, 2131230879, 20, MathKt.roundToInt(prefs.getFsrSharpness() * ((float) 10)), new SettingsChangeHandler(this, 4), new SettingsChangeHandler(this, 5));
            GameSettings prefs11 = prefs;
            // Target fps counts steps of 5 above 30 with max 6: 30 gives 0, 45 gives 3 and 60
            // gives 6.
            bindSeekBar(2131230873, 2131230874, 6, (prefs11.getTargetFps() - 30) / 5, new SettingsChangeHandler(this, 6), new SettingsChangeHandler(this, 7));
            GameSettings prefs12 = prefs;
            bindSwitch(2131230967, prefs12.preferences.getBoolean("prefer60Hz", true), new SettingsChangeHandler(this, 8));
            int[] iArr3 = {2131230894, 2131230892, 2131230893, 2131230890};
            View viewById4 = findViewById(2131230891);
            Intrinsics.checkNotNullExpressionValue(viewById4, "findViewById(...)");
            RadioGroup radioGroup2 = (RadioGroup) viewById4;
            GameSettings prefs13 = prefs;
            // The HUD level indexes the four-button array directly, so it must lie in 0..3; any
            // other value throws ArrayIndexOutOfBoundsException here.
            radioGroup2.check(iArr3[prefs13.getHudLevel()]);
            radioGroup2.setOnCheckedChangeListener(new HudLevelRadioListener(this, iArr3));
            bindSwitch(2131230885, prefs.isGyroEnabled(), new SettingsChangeHandler(this, 9));
            GameSettings prefs14 = prefs;
            bindSwitch(2131230960, prefs14.preferences.getBoolean("perfHint", true), new SettingsChangeHandler(this, 10));
            GameSettings prefs15 = prefs;
            bindSwitch(2131230821, prefs15.preferences.getBoolean("crowd", true), new SettingsChangeHandler(this, 11));
            GameSettings prefs16 = prefs;
            bindSwitch(2131231084, prefs16.isOverlayEnabled(), new SettingsChangeHandler(this, 12));
            GameSettings prefs17 = prefs;
            bindSwitch(2131230880, prefs17.isGamepadEnabled(), new SettingsChangeHandler(this, 13));
            GameSettings prefs18 = prefs;
            bindSwitch(2131231090, prefs18.preferences.getBoolean("vibration", true), new SettingsChangeHandler(this, 14));
            View viewById5 = findViewById(2131230803);
            Intrinsics.checkNotNullExpressionValue(viewById5, "findViewById(...)");
            RadioGroup radioGroup3 = (RadioGroup) viewById5;
            GameSettings prefs19 = prefs;
            // The primary style checks the first button, otherwise the second. As with the other
            // groups, the listener is attached only after this initial check.
            radioGroup3.check(prefs19.usesPrimaryButtonStyle() ? 2131230804 : 2131230805);
            radioGroup3.setOnCheckedChangeListener(new ButtonStyleListener(this));
            ((Button) findViewById(2131230789)).setOnClickListener(new SettingsClickListener(this, 0));
            GameSettings prefs20 = prefs;
            bindSwitch(2131230791, prefs20.preferences.getBoolean("audio", true), new SettingsChangeHandler(this, 16));
            GameSettings prefs21 = prefs;
            // Quality levels 1..3 map to progress 0..2.
            bindSeekBar(2131230981, 2131230982, 2, prefs21.getQualityLevel() - 1, new SettingsChangeHandler(this, 17), new SettingsChangeHandler(this, 18));
            GameSettings prefs22 = prefs;
            bindSwitch(2131230917, prefs22.isLoggingEnabled(), new SettingsChangeHandler(this, 19));
            GameSettings prefs23 = prefs;
            bindSwitch(2131230919, prefs23.preferences.getBoolean("lowMemory", false), new SettingsChangeHandler(this, 20));
            // A budget of 0 or less shows progress 0. A positive budget counts 128 MB steps
            // clamped to 1..15, so 64 MB shows 1, 512 MB shows 4 and 4096 MB shows 15.
            bindSeekBar(2131231076, 2131231077, 15, prefs.getTextureBudgetMB() <= 0 ? 0 : RangesKt.coerceIn(prefs.getTextureBudgetMB() / 128, 1, 15), new SettingsChangeHandler(this, 21), new SettingsChangeHandler(this, 22));
            GameSettings prefs24 = prefs;
            bindSwitch(2131230975, prefs24.preferences.getBoolean("prewarmAllShaders", false), new SettingsChangeHandler(this, 23));
            GameSettings prefs25 = prefs;
            bindSwitch(2131230881, prefs25.preferences.getBoolean("padAsPlayer2", false), new SettingsChangeHandler(this, 25));
            // Six views that are visible only in developer mode. The developer switch's handler is
            // built with this same list, so it receives exactly these views.
            Iterable developerViews = CollectionsKt.listOf(new View[]{findViewById(2131231071), findViewById(2131231070), findViewById(2131230868), findViewById(2131230867), findViewById(2131230798), findViewById(2131230799)});
            int i3 = prefs.isDeveloperMode() ? View.VISIBLE : View.GONE;
            Iterator it3 = developerViews.iterator();
            while (it3.hasNext()) {
                ((View) it3.next()).setVisibility(i3);
            }
            GameSettings prefs26 = prefs;
            bindSwitch(2131230828, prefs26.isDeveloperMode(), new DialogActionHandler(this, 3, developerViews));
            pathsText = (TextView) findViewById(2131230957);
            storageAccess = (TextView) findViewById(2131231042);
            grantStorage = (Button) findViewById(2131230883);
            // From here, each further block runs only after a null check on a field just assigned.
            // A missing view throws UninitializedPropertyAccessException rather than a
            // NullPointerException later.
            Button button = grantStorage;
            if (button != null) {
                button.setOnClickListener(new SettingsClickListener(this, 1));
                ((Button) findViewById(2131230906)).setOnClickListener(new SettingsClickListener(this, 2));
                ((Button) findViewById(2131230811)).setOnClickListener(new SettingsClickListener(this, 3));
                ((Button) findViewById(2131230872)).setOnClickListener(new SettingsClickListener(this, 4));
                TextView textView3 = pathsText;
                if (textView3 != null) {
                    textView3.setText(pathsSummary());
                    savesSummary = (TextView) findViewById(2131231005);
                    // savesSummary is assigned on the line before, because refreshSavesSummary
                    // throws if it is still null.
                    refreshSavesSummary();
                    ((Button) findViewById(2131230793)).setOnClickListener(new SettingsClickListener(this, 5));
                    ((Button) findViewById(2131230997)).setOnClickListener(new SettingsClickListener(this, 6));
                    patchState = (TextView) findViewById(2131230949);
                    patchDetail = (TextView) findViewById(2131230941);
                    editState = (TextView) findViewById(2131230852);
                    editDetail = (TextView) findViewById(2131230837);
                    previousState = (TextView) findViewById(2131230974);
                    previousDetail = (TextView) findViewById(2131230973);
                    storageText = (TextView) findViewById(2131231041);
                    // If SnapshotLoader already holds a snapshot, it is shown at once. Otherwise
                    // each status view gets its label, its default color and the same fixed text
                    // until a snapshot is bound.
                    Snapshot snapshot = SnapshotLoader.cachedSnapshot;
                    if (snapshot != null) {
                        bindPatchStatus(snapshot);
                    } else {
                        TextView textView4 = patchState;
                        if (textView4 != null) {
                            // Passing null as the detail makes setStatus show only the label.
                            setStatus(textView4, 2131558898, null, 2131034184);
                            TextView textView5 = patchDetail;
                            if (textView5 != null) {
                                textView5.setText(getString(2131558921));
                                TextView textView6 = editState;
                                if (textView6 != null) {
                                    setStatus(textView6, 2131558897, null, 2131034184);
                                    TextView textView7 = editDetail;
                                    if (textView7 != null) {
                                        textView7.setText(getString(2131558921));
                                        TextView textView8 = previousState;
                                        if (textView8 != null) {
                                            setStatus(textView8, 2131558899, null, 2131034191);
                                            TextView textView9 = previousDetail;
                                            if (textView9 != null) {
                                                textView9.setText(getString(2131558921));
                                                TextView textView10 = storageText;
                                                if (textView10 != null) {
                                                    textView10.setText(getString(2131558921));
                                                } else {
                                                    Intrinsics.throwUninitializedPropertyAccessException("storageText");
                                                    throw null;
                                                }
                                            } else {
                                                Intrinsics.throwUninitializedPropertyAccessException("previousDetail");
                                                throw null;
                                            }
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("previousState");
                                            throw null;
                                        }
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("editDetail");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("editState");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("patchDetail");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("patchState");
                            throw null;
                        }
                    }
                    ((Button) findViewById(2131230817)).setOnClickListener(new SettingsClickListener(this, 7));
                    ((Button) findViewById(2131230921)).setOnClickListener(new SettingsClickListener(this, 8));
                    ((Button) findViewById(2131230869)).setOnClickListener(new SettingsClickListener(this, 9));
                    ((Button) findViewById(2131230816)).setOnClickListener(new SettingsClickListener(this, 11));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("paths");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("grantStorage");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("presetLabel");
        throw null;
    }

    /**
     * Runs on each return to the screen. It rechecks storage access, redraws the data path line,
     * requests a snapshot with the flag false, and shows any message left in last-export.txt once.
     */
    @Override
    public final void onResume() {
        Object obj;
        super.onResume();
        refreshStorageAccess();
        TextView textView = pathsText;
        if (textView != null) {
            textView.setText(pathsSummary());
            refreshPatchState(false);
            try {
                java.io.File file = new java.io.File(getApplicationContext().getFilesDir(), "last-export.txt");
                if (file.isFile()) {
                    // Only the first 4096 bytes are read, decoded as UTF-8 and trimmed; an empty
                    // or all-whitespace file counts as no message.
                    String text = StringsKt.trim((CharSequence) new String(GameSupport.readFileHead(file, 4096), Charsets.UTF_8)).toString();
                    obj = text.length() == 0 ? null : text;
                } else {
                    obj = null;
                }
            } catch (Throwable th) {
                obj = null;
            }
            String str = (String) obj;
            if (str != null) {
                // The message is shown in a long toast, then the file is deleted so the next
                // onResume shows nothing. If the delete does not remove the file, the toast
                // appears again on the next resume.
                Toast.makeText(this, getString(2131558483, new Object[]{str}), Toast.LENGTH_LONG).show();
                try {
                    new java.io.File(getApplicationContext().getFilesDir(), "last-export.txt").delete();
                } catch (Throwable ignored) {
                }
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("paths");
            throw null;
        }
    }

    /**
     * Binds seek bar id i to label id i2. The max is i3, and the start progress is i4 clamped to
     * 0..i3, so i3 = 10 and i4 = 12 start the bar at 10. The label is filled from mapper right
     * away, so it is correct before the user touches the bar. mapper must return a CharSequence
     * for an Integer progress, or the cast throws.
     */
    public final void bindSeekBar(int i, int i2, int i3, int i4, Function1 mapper, Function1 mapper2) {
        Object viewById = findViewById(i2);
        Intrinsics.checkNotNullExpressionValue(viewById, "findViewById(...)");
        TextView textView = (TextView) viewById;
        Object viewById2 = findViewById(i);
        Intrinsics.checkNotNullExpressionValue(viewById2, "findViewById(...)");
        SeekBar seekBar = (SeekBar) viewById2;
        seekBar.setMax(i3);
        seekBar.setProgress(RangesKt.coerceIn(i4, 0, i3));
        textView.setText((CharSequence) mapper.invoke(Integer.valueOf(seekBar.getProgress())));
        // The listener is attached last, so setting the initial progress and label above does not
        // reach it.
        seekBar.setOnSeekBarChangeListener(new SeekBarTextListener(textView, mapper, mapper2));
    }

    /**
     * If SaveBackups already reports access, only an informational dialog with OK is shown and
     * supplier is not used. Otherwise a dialog appears with a negative button that has no listener
     * and only dismisses, and a positive button whose DialogActionListener holds supplier.
     */
    public final void showStorageDialog(Function0 supplier) {
        if (SaveBackups.hasAccess(this)) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(2131558863);
            alertBuilder.setPositiveButton(android.R.string.ok, null);
            alertBuilder.show();
            return;
        }
        AlertDialog.Builder alertBuilder2 = new AlertDialog.Builder(this);
        alertBuilder2.setTitle(2131558859);
        alertBuilder2.setMessage(2131558858);
        alertBuilder2.setNegativeButton(2131558459, null);
        alertBuilder2.setPositiveButton(2131558856, new DialogActionListener(this, 10, supplier));
        alertBuilder2.show();
    }

    /**
     * Returns a fixed string when the data path is empty, otherwise a format string filled with
     * the path. Each read of prefs is null-checked and throws if onCreate has not run.
     */
    public final String pathsSummary() {
        Object string;
        GameSettings prefs2 = prefs;
        if (prefs2 != null) {
            if (prefs2.getDataPath().length() == 0) {
                string = getString(2131558811);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            } else {
                GameSettings prefs3 = prefs;
                if (prefs3 != null) {
                    string = getString(2131558810, new Object[]{prefs3.getDataPath()});
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
            }
            return (String) string;
        }
        Intrinsics.throwUninitializedPropertyAccessException("prefs");
        throw null;
    }

    /**
     * Sets the stored preset to CUSTOM and relabels presetLabel. If the preset is already CUSTOM
     * it does nothing, so repeated control changes write the preset only once. CUSTOM matches none
     * of presetDisplayName's cases, so the label shows that method's default string.
     */
    public final void markPresetCustom() {
        GameSettings prefs2 = prefs;
        if (prefs2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        } else if (!prefs2.getPreset().equals("CUSTOM")) {
            GameSettings prefs3 = prefs;
            if (prefs3 != null) {
                prefs3.setPreset("CUSTOM");
                TextView textView = presetLabel;
                if (textView != null) {
                    GameSettings prefs4 = prefs;
                    if (prefs4 != null) {
                        textView.setText(getString(2131558824, new Object[]{presetDisplayName(prefs4.getPreset())}));
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("presetLabel");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
    }

    /** A graphics control changed: the preset becomes CUSTOM, as {@link #markPresetCustom}. */
    public final void onGraphicsChanged() {
        markPresetCustom();
    }

    /** The same, under the name the fps, heat, load-scale and low-memory handlers call. */
    public final void closeEditor() {
        markPresetCustom();
    }

    /** Redraws the saves summary after a restore, as {@link #refreshSavesSummary}. */
    public final void refreshSaveList() {
        refreshSavesSummary();
    }

    /**
     * Draws the cached snapshot first, if any, so the status is filled before the request answers.
     * It then asks SnapshotLoader for a snapshot, passing z through unchanged and a
     * SettingsChangeHandler built with index 0 as the callback. onResume passes false.
     */
    public final void refreshPatchState(boolean z) {
        Snapshot snapshot = SnapshotLoader.cachedSnapshot;
        if (snapshot != null) {
            bindPatchStatus(snapshot);
        }
        SettingsChangeHandler settingsChangeHandler = new SettingsChangeHandler(this, 0);
        if (z) {
            SnapshotLoader.request(this, true, settingsChangeHandler);
        } else {
            SnapshotLoader.request(this, false, settingsChangeHandler);
        }
    }

    /**
     * Lists save folders under the directory from SaveBackups.getSavesDir. With none, it shows a
     * text holding the directory path; otherwise it shows the count, the path and the names joined
     * with a comma and space. For saves A and B in /x, the arguments are 2, /x and "A, B". The -1
     * limit in joinToString means no names are dropped.
     */
    public final void refreshSavesSummary() {
        GameSettings prefs2 = prefs;
        if (prefs2 != null) {
            java.io.File saveDir = SaveBackups.getSavesDir(this, prefs2);
            List<String> saves = SaveBackups.listSaveFolders(saveDir);
            TextView textView = savesSummary;
            if (textView != null) {
                textView.setText(saves.isEmpty() ? getString(2131558870, new Object[]{saveDir.getAbsolutePath()}) : getString(2131558871, new Object[]{Integer.valueOf(saves.size()), saveDir.getAbsolutePath(), CollectionsKt.joinToString(saves, ", ", "", "", -1, "...", null)}));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("savesSummary");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
    }


    /**
     * On API 30 and above, access means all-files access as reported by
     * Environment.isExternalStorageManager. Below that, it means READ_EXTERNAL_STORAGE is granted,
     * since checkSelfPermission returns 0 only for PERMISSION_GRANTED. The status text switches to
     * match, and the grant button is hidden once access exists.
     */
    public final void refreshStorageAccess() {
        boolean z = true;
        if (Build.VERSION.SDK_INT >= 30) {
            z = Environment.isExternalStorageManager();
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            z = false;
        }
        TextView textView = storageAccess;
        if (textView != null) {
            textView.setText(z ? 2131558919 : 2131558922);
            Button button = grantStorage;
            if (button != null) {
                button.setVisibility(z ? View.GONE : View.VISIBLE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("grantStorage");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("storageAccess");
            throw null;
        }
    }

    /**
     * Status views for the patch, the edit data, the previous backups and the storage breakdown.
     * They are assigned in onCreate and written by its placeholder branch and by bindPatchStatus.
     */
    public TextView patchState;
    public TextView patchDetail;
    public TextView editState;
    public TextView editDetail;
    public TextView previousState;
    public TextView previousDetail;
    public TextView storageText;


    /**
     * Fills four areas from one snapshot in a fixed order: patch, edit data, previous backups,
     * storage. Patch and edit each have three states (absent, complete, incomplete), each with its
     * own detail text and color. The previous row always uses the same label and color and lists
     * whichever backups exist. Storage shows a fixed text when the snapshot has no storage facts.
     */
    public final void bindPatchStatus(Snapshot snapshot) {
        InstalledDataState installState2 = snapshot.state;
        PatchData patch = installState2.patch;
        if (patch == null) {
            TextView textView = patchState;
            if (textView != null) {
                setStatus(textView, 2131558898, getString(2131558804), 2131034184);
                TextView textView2 = patchDetail;
                if (textView2 != null) {
                    textView2.setText(getString(2131558733));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("patchDetail");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("patchState");
                throw null;
            }
        } else {
            if (patch.complete) {
                TextView textView3 = patchState;
                if (textView3 != null) {
                    setStatus(textView3, 2131558898, getString(2131558803), 2131034180);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("patchState");
                    throw null;
                }
            } else {
                TextView textView4 = patchState;
                if (textView4 != null) {
                    setStatus(textView4, 2131558898, getString(2131558802), 2131034189);

                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("patchState");
                    throw null;
                }
            }
            // Only non-blank name parts are joined.
            java.util.ArrayList nameParts = new java.util.ArrayList();
            for (Object part : CollectionsKt.listOf(new String[]{patch.name, patch.source, patch.date})) {
                if (!StringsKt.isBlank((String) part)) {
                    nameParts.add(part);
                }
            }
            // The separator is a middle dot, so name "A", a blank source and date "D" read "A ·
            // D". The -1 limit keeps every part.
            String joined = CollectionsKt.joinToString(nameParts, " \u00b7 ", "", "", -1, "...", null);
            long j = patch.dpBytes;
            long j2 = patch.bytes;
            // When dpBytes is positive, the size line includes the cpk count, bytes, dpBytes and
            // entries. At 0 or less it shows only the cpk count and bytes.
            String string = j > 0 ? getString(2131558735, new Object[]{Integer.valueOf(patch.cpk), PatchSupport.formatBytes(j2), PatchSupport.formatBytes(j), Integer.valueOf(patch.entries)}) : getString(2131558736, new Object[]{Integer.valueOf(patch.cpk), PatchSupport.formatBytes(j2)});
            Intrinsics.checkNotNull(string);
            String str2;
            // Provenance ordinal 0 adds no line, and ordinals 1 and 2 each add their own string.
            // Any other ordinal throws NoWhenBranchMatchedException.
            switch (patch.provenance.ordinal()) {
                case 0:
                    str2 = null;
                    break;
                case 1:
                    str2 = getString(2131558732);
                    break;
                case 2:
                    str2 = getString(2131558734);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            TextView textView5 = patchDetail;
            if (textView5 != null) {
                // filterNotNull drops the null provenance line, so the detail holds two or three
                // lines joined by newlines.
                textView5.setText(CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{joined, string, str2}), "\n", "", "", -1, "...", null));

            } else {
                Intrinsics.throwUninitializedPropertyAccessException("patchDetail");
                throw null;
            }
        }
        EditedData editedData3 = installState2.edited;
        if (editedData3 == null) {
            TextView textView6 = editState;
            if (textView6 != null) {
                setStatus(textView6, 2131558897, getString(2131558804), 2131034184);
                TextView textView7 = editDetail;
                if (textView7 != null) {
                    textView7.setText(getString(2131558538));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("editDetail");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("editState");
                throw null;
            }
        } else {
            if (editedData3.complete) {
                TextView textView8 = editState;
                if (textView8 != null) {
                    setStatus(textView8, 2131558897, getString(2131558803), 2131034180);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("editState");
                    throw null;
                }
            } else {
                TextView textView9 = editState;
                if (textView9 != null) {
                    setStatus(textView9, 2131558897, getString(2131558802), 2131034189);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("editState");
                    throw null;
                }
            }

            TextView textView10 = editDetail;
            if (textView10 != null) {
                // Players are formatted with US digit grouping, so 12345 becomes 12,345; bytes go
                // through PatchSupport.formatBytes.
                textView10.setText(getString(2131558539, new Object[]{editedData3.name, editedData3.version, editedData3.teams, String.format(Locale.US, "%,d", new Object[]{Long.valueOf(editedData3.players)}), editedData3.fileName, PatchSupport.formatBytes(editedData3.bytes)}));

            } else {
                Intrinsics.throwUninitializedPropertyAccessException("editDetail");
                throw null;
            }
        }

        TextView textView11 = previousState;
        if (textView11 != null) {
            setStatus(textView11, 2131558899, null, 2131034191);

            // Collects up to two lines, the patch backup first and then the edit backup, each with
            // name, date and formatted size. With neither present, a single fixed text is shown
            // instead.
            java.util.ArrayList arrayList = new java.util.ArrayList();
            Patch previousPatch = installState2.patchBackup;
            if (previousPatch != null) {
                PatchData previousPatchData = previousPatch.data;
                String string2 = getString(2131558829, new Object[]{previousPatchData.name, previousPatchData.date, PatchSupport.formatBytes(previousPatchData.bytes)});
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                arrayList.add(string2);
            }
            Edit previousEdit = installState2.editBackup;
            if (previousEdit != null) {
                EditedData previousEditData = previousEdit.data;
                String string3 = getString(2131558827, new Object[]{previousEditData.name, previousEditData.date, PatchSupport.formatBytes(previousEditData.bytes)});
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                arrayList.add(string3);
            }
            TextView textView12 = previousDetail;
            if (textView12 != null) {
                textView12.setText(arrayList.isEmpty() ? getString(2131558828) : CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", null));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("previousDetail");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("previousState");
            throw null;
        }

        StorageFacts storageFacts = snapshot.storage;
        if (storageFacts == null) {
            TextView textView14 = storageText;
            if (textView14 != null) {
                textView14.setText(getString(2131558933));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("storageText");
                throw null;
            }
        } else {
            long j3 = storageFacts.patchBackups.bytes;
            long j4 = storageFacts.staging.bytes;
            long j5 = storageFacts.saveBackups.bytes;
            // j6 starts at Long.MAX_VALUE, so the empty catch below leaves the total saturated.
            // Example: if staging plus save backups overflows, j5 becomes MAX_VALUE, and adding
            // any positive patch-backup size then overflows too, leaving j6 at MAX_VALUE.
            long j6 = Long.MAX_VALUE;
            // Sums saturate at Long.MAX_VALUE on overflow.
            try {
                j5 = Math.addExact(j4, j5);
            } catch (ArithmeticException e2) {
                j5 = Long.MAX_VALUE;
            }
            try {
                j6 = Math.addExact(j3, j5);
            } catch (ArithmeticException e3) {
            }
            // Nine rows of string id and byte count, in display order. The fourth row comes from
            // the install state's systemSaveBytes rather than the storage facts. The eighth row is
            // j6, the combined total of patch backups, staging and save backups.
            List storageRows = CollectionsKt.listOf(new Pair[]{new Pair(2131558926, storageFacts.captures.bytes), new Pair(2131558928, storageFacts.game.bytes), new Pair(2131558930, storageFacts.dlc.bytes), new Pair(2131558932, installState2.systemSaveBytes), new Pair(2131558929, storageFacts.saves.bytes), new Pair(2131558927, storageFacts.shaders.bytes), new Pair(2131558931, storageFacts.logs.bytes), new Pair(2131558924, j6), new Pair(2131558925, storageFacts.freeBytes)});

            TextView textView15 = storageText;
            if (textView15 != null) {
                // Each pair becomes its line through the SettingsValueHandler built with index 3,
                // passed as joinToString's transform.
                textView15.setText(CollectionsKt.joinToString(storageRows, "\n", "", "", -1, "...", new SettingsValueHandler(this, 3)));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("storageText");
                throw null;
            }
        }
    }

    /**
     * Sets the text to label i alone when str is null, or else to a two-argument format string
     * combining the label and str. It then applies color resource i2, read through getColor.
     */
    public final void setStatus(TextView textView, int i, String str, int i2) {
        textView.setText(str == null ? getString(i) : getString(2131558900, new Object[]{getString(i), str}));
        textView.setTextColor(getColor(i2));
    }
}
