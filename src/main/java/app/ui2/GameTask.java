/*
 * A no-argument callback bound to a GameActivity whose action is picked by kind; kind 0 returns a
 * new CaptureSession and every other kind returns Unit. The other kinds save the overlay's control
 * layout, toggle capture, start or finish a macro recording, exit the game, re-apply immersive
 * mode, and by default finish layout editing. The activity fields read here, prefs and overlay,
 * must be initialized first, or UninitializedPropertyAccessException is thrown.
 */
package app.ui2;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.teltevo.recomp.GameActivity;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

public final class GameTask implements Function0 {
    public final int kind;
    public final GameActivity activity;

    public GameTask(GameActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                GameActivity gameActivity = this.activity;
                GameSettings gameSettings = gameActivity.prefs;
                if (gameSettings != null) {
                    return new CaptureSession(gameActivity, gameSettings);
                }
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            case 1:
                LayoutView layoutView = this.activity.overlay;
                if (layoutView != null) {
                    layoutView.getLayout().save(this.activity);
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("overlay");
                throw null;
            case 2:
                this.activity.toggleCapture();
                return Unit.INSTANCE;
            case 3:
                GameActivity gameActivity2 = this.activity;
                // With no recording active, starting one only updates the button and shows a
                // toast; with one active, a dialog asks for the name to save it under.
                if (!MacroRecorder.recording) {
                    MacroRecorder.startRecording();
                    gameActivity2.updateMacroButton();
                    String string = gameActivity2.getString(2131558627);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    gameActivity2.showToast(string);
                } else {
                    final EditText editText = new EditText(gameActivity2);
                    editText.setHint(gameActivity2.getString(2131558621));
                    // Existing macro names go into a set so the suggested default never collides
                    // with one of them.
                    Set usedNames = CollectionsKt.toSet(MacroRecorder.listMacros(gameActivity2));
                    Transform transform = new Transform(3);
                    // The sequence starts at 1 and each value n is tried as "macro" + n; with
                    // macro1 and macro2 saved and a sequence counting up by one, the suggestion is
                    // macro3.
                    Iterator it = SequencesKt.generateSequence(Integer.valueOf(1), transform).iterator();
                    String name;
                    // first "macroN" name that is not taken yet
                    do {
                        if (!it.hasNext()) {
                            // Reached only if the sequence ends before a free name turns up.
                            throw new NoSuchElementException("Sequence contains no element matching the predicate.");
                        }
                        name = "macro" + ((Integer) it.next()).intValue();
                    } while (usedNames.contains(name));
                    editText.setText(name);
                    // Select-all on focus lets typing replace the suggested name outright.
                    editText.setSelectAllOnFocus(true);
                    editText.setSingleLine();
                    LinearLayout linearLayout = new LinearLayout(gameActivity2);
                    linearLayout.setPadding(gameActivity2.dp(20), gameActivity2.dp(8), gameActivity2.dp(20), 0);
                    // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT, so the field spans
                    // the padded dialog width.
                    linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(gameActivity2);
                    alertBuilder.setTitle(2131558622);
                    // Separator ", ", no prefix or suffix; limit -1 means no truncation, so the
                    // "..." marker is never added.
                    String macroList = CollectionsKt.joinToString(MacroRecorder.listMacros(gameActivity2), ", ", "", "", -1, "...", null);
                    // With no saved macros the message shows "-" instead of an empty gap.
                    if (macroList.length() == 0) {
                        macroList = "-";
                    }
                    alertBuilder.setMessage(gameActivity2.getString(2131558620, new Object[]{macroList}));
                    alertBuilder.setView(linearLayout);
                    // Not cancelable, so the dialog closes only through its two buttons, after
                    // which the dismiss listener runs.
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton(2131558628, new DialogActionListener(editText, 1, gameActivity2));
                    alertBuilder.setNegativeButton(2131558461, new GameDialogClickListener(gameActivity2, 2));
                    alertBuilder.setOnDismissListener(new GameDismissListener(1, gameActivity2));
                    alertBuilder.show();
                }
                return Unit.INSTANCE;
            case 4:
                this.activity.exitGame();
                return Unit.INSTANCE;
            case 5:
                this.activity.applyImmersiveMode();
                return Unit.INSTANCE;
            default:
                this.activity.finishEditing();
                return Unit.INSTANCE;
        }
    }
}
