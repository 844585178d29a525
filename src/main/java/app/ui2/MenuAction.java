/*
 * Routes each game-screen callback to its handler by the kind fixed at construction, and always
 * returns Unit. Kind 0 forwards an overlay selection to the layout editor. Kind 1 pauses the
 * native game and opens that editor, building it on first use. Kinds 2-7 open dialogs or flip
 * stored toggles. Every other kind, including 9, posts a status update. Kind 5 builds the graphics
 * dialog in showGraphics: controls are filled from a SettingsDraft while a shared updating flag is
 * set, and listeners are attached only afterwards.
 */
package app.ui2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.prefs.HashStringUtils;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.NativeBridge;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * The game screen's callbacks, by kind: 0 the overlay's selection changed, 1-7 the pause-menu
 * entries (edit controls, play/stop macro, touch controls, gamepad, graphics, HUD level, quit),
 * 9 a macro playback ended.
 */
public final class MenuAction implements Function1 {
    public final GameActivity activity;
    /**
     * Chooses the branch in invoke; never changes, so each callback needs its own instance.
     */
    public final int kind;

    public MenuAction(GameActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * The arg is read only by kind 0, where it must be a ControlElement, and by the default
     * branch, where it must be a String; the other kinds ignore it.
     */
    @Override
    public Object invoke(Object arg) {
        GameActivity activity = this.activity;
        switch (kind) {
            case 0:
                // menuPanel stays null until kind 1 first runs, so a selection reported before
                // that is dropped.
                if (activity.menuPanel != null) {
                    activity.menuPanel.selectElement((ControlElement) arg);
                }
                break;
            case 1:
                // The game waits while the controls are edited; finishEditing saves and resumes.
                NativeBridge.INSTANCE.nativeSetPaused(true);
                activity.overlay.setEditing(true);
                activity.overlay.setVisibility(View.VISIBLE);
                // The editor is built once and reused by later edits; its finish callback is a
                // GameTask of kind 6.
                if (activity.menuPanel == null) {
                    activity.menuPanel = new LayoutEditor(activity, activity.root, activity.overlay, new GameTask(activity, 6)::invoke);
                }
                activity.menuPanel.show();
                activity.menuButton.setVisibility(View.GONE);
                // Runs after the menu button is hidden, so the visibility pass sees that change.
                activity.updateButtonVisibility();
                break;
            case 2:
                // While a macro plays, this entry stops it instead of opening the list. The flag
                // is cleared first, then the player thread, if any, is interrupted.
                if (MacroRecorder.playing) {
                    MacroRecorder.playing = false;
                    Thread player = MacroRecorder.playerThread;
                    if (player != null) {
                        player.interrupt();
                    }
                    break;
                }
                // The same names list goes to the click listener, so a clicked row index maps back
                // to its macro name; an empty list gives a dialog with only the negative button.
                List names = MacroRecorder.listMacros(activity);
                AlertDialog.Builder macros = new AlertDialog.Builder(activity);
                macros.setTitle(2131558625);
                macros.setItems((String[]) names.toArray(new String[0]), new DialogActionListener(activity, 2, names));
                macros.setNegativeButton(2131558459, null);
                macros.setOnDismissListener(new GameDismissListener(3, activity));
                macros.show();
                break;
            case 3:
                activity.setTouchControls(!activity.prefs.isTouchControls());
                break;
            case 4:
                // The inverted value is stored under "gamepad" and then applied to gamepadState,
                // so the preference and the live state match.
                boolean enabled = !activity.prefs.isPadEnabled();
                HashStringUtils.putBoolean2(activity.prefs.preferences, "gamepad", enabled);
                activity.gamepadState.setEnabled(enabled);
                break;
            case 5:
                showGraphics(activity);
                break;
            case 6:
                AlertDialog.Builder hud = new AlertDialog.Builder(activity);
                hud.setTitle(activity.getString(2131558587));
                // The stored HUD level selects the checked row, matching the four labels by index
                // 0-3.
                hud.setSingleChoiceItems(new String[]{"Off", "Minimal", "Normal", "Full"}, activity.prefs.getHudLevel(),
                        new GameDialogClickListener(activity, 5));
                hud.setOnDismissListener(new GameDismissListener(5, activity));
                hud.show();
                break;
            case 7:
                AlertDialog.Builder quit = new AlertDialog.Builder(activity);
                quit.setTitle(activity.getString(2131558845));
                quit.setPositiveButton(2131558845, new GameDialogClickListener(activity, 4));
                quit.setNegativeButton(2131558459, null);
                quit.setOnDismissListener(new GameDismissListener(3, activity));
                quit.show();
                break;
            default:
                // Taken by every kind outside 0-7; the update is posted through mainHandler
                // instead of running inline.
                activity.mainHandler.post(new StatusUpdateTask(activity, (String) arg, 1));
                break;
        }
        return Unit.INSTANCE;
    }

    /** The in-game graphics settings; applying them relaunches the game through the launcher. */
    private static void showGraphics(GameActivity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        SettingsDraft draft = new SettingsDraft(activity.prefs);
        // One flag shared by all the listeners below; it is true only while bindSettings fills the
        // controls.
        Ref.BooleanRef updating = new Ref.BooleanRef();
        PerformanceTier[] tiers = PerformanceTier.values();
        // Read as tierNames[i] for tiers[i], so it needs one entry per tier, in the same order.
        int[] tierNames = {2131558825, 2131558826, 2131558823};
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(LinearLayout.HORIZONTAL);
        ArrayList<RadioButton> buttons = new ArrayList<>();
        for (int i = 0; i < tiers.length; i++) {
            RadioButton button = new RadioButton(activity);
            button.setText(activity.getString(tierNames[i]));
            group.addView(button);
            buttons.add(button);
        }
        form.addView(group);
        TextView sceneLabel = GameSupport.makeLabel(activity, density, "");
        SeekBar sceneBar = new SeekBar(activity);
        // The bars' ranges are 0-10 here, 0-2 for scale and 0-6 for fps.
        sceneBar.setMax(10);
        TextView scaleLabel = GameSupport.makeLabel(activity, density, "");
        SeekBar scaleBar = new SeekBar(activity);
        scaleBar.setMax(2);
        TextView fpsLabel = GameSupport.makeLabel(activity, density, "");
        SeekBar fpsBar = new SeekBar(activity);
        fpsBar.setMax(6);
        // The order matters: index i goes to BooleanSetter(draft, i), and the array is also passed
        // to bindSettings and the listeners by position.
        SwitchCompat[] switches = {GameSupport.makeSwitch(activity, density, "MSAA"),
                GameSupport.makeSwitch(activity, density, "FSR upscaling"), GameSupport.makeSwitch(activity, density, "Heat scaling"),
                GameSupport.makeSwitch(activity, density, "Load scaling"), GameSupport.makeSwitch(activity, density, "Crowd")};
        form.addView(sceneLabel);
        form.addView(sceneBar);
        form.addView(scaleLabel);
        form.addView(scaleBar);
        form.addView(fpsLabel);
        form.addView(fpsBar);
        for (int i = 0; i < switches.length; i++) {
            form.addView(switches[i]);
        }
        updating.element = true;
        // Sets labels, bars, switches and the checked tier from the draft before any listener
        // exists, so filling them does not write back.
        GameSupport.bindSettings(sceneLabel, activity, draft, fpsLabel, scaleLabel, scaleBar, sceneBar, fpsBar, switches[0],
                switches[1], switches[2], switches[3], switches[4], tiers, buttons);
        updating.element = false;
        for (int i = 0; i < tiers.length; i++) {
            buttons.get(i).setOnClickListener(new SelectionClickListener(tiers, i, draft, updating, sceneLabel, activity,
                    fpsLabel, scaleLabel, scaleBar, sceneBar, fpsBar, switches[0], switches[1], switches[2], switches[3],
                    switches[4], buttons));
        }
        // The last argument tells the shared listener which field it edits: 0 for scene, 1 for
        // fps.
        sceneBar.setOnSeekBarChangeListener(new SeekBarListener(draft, sceneLabel, activity, updating, buttons, 0));
        fpsBar.setOnSeekBarChangeListener(new SeekBarListener(draft, fpsLabel, activity, updating, buttons, 1));
        // The scale listener also gets sceneBar, so a scale change can update it.
        scaleBar.setOnSeekBarChangeListener(new SeekBarProgressListener(draft, scaleLabel, activity, sceneBar, updating, buttons));
        for (int i = 0; i < switches.length; i++) {
            switches[i].setOnCheckedChangeListener(new ToggleChangeListener(updating, new BooleanSetter(draft, i), draft, buttons));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(2131558838));
        builder.setView(scroll);
        // Only OK hands the draft to ActionDialogListener with a GameTask of kind 4; Cancel just
        // dismisses.
        builder.setPositiveButton(android.R.string.ok, new ActionDialogListener(activity, draft, new GameTask(activity, 4), 2));
        builder.setNegativeButton(2131558459, null);
        builder.setOnDismissListener(new GameDismissListener(4, activity));
        builder.show();
    }
}
