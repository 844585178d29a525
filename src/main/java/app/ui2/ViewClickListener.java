/*
 * Handles clicks on GameActivity controls, with the action picked by kind. Kind 0 expands the HUD
 * when developer tools are enabled, kinds 1 and 2 both collapse it, 3 opens a console command
 * dialog, and any other kind opens the activity's menu. Expanding and collapsing swap the
 * visibility of statsText and hudExpandedCard and keep hudExpanded matching the one shown. The
 * activity fields read here must already be initialized, or UninitializedPropertyAccessException
 * is thrown.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.teltevo.recomp.GameActivity;

import java.util.List;

import androidx.appcompat.app.AlertDialog;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final GameActivity activity;

    public ViewClickListener(GameActivity gameActivity, int i) {
        this.kind = i;
        this.activity = gameActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        GameActivity gameActivity = this.activity;
        switch (this.kind) {
            case 0:
                GameSettings gameSettings = gameActivity.prefs;
                if (gameSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // With developer tools disabled this click does nothing at all.
                if (gameSettings.isDeveloperToolsEnabled()) {
                    gameActivity.hudExpanded = true;
                    View view2 = gameActivity.statsText;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statsText");
                        throw null;
                    }
                    // 8 is View.GONE and 0 is View.VISIBLE, so exactly one of the two HUD views is
                    // shown.
                    view2.setVisibility(8);
                    View view3 = gameActivity.hudExpandedCard;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("hudExpandedCard");
                        throw null;
                    }
                    view3.setVisibility(0);
                    break;
                }
                break;
            case 1:
                gameActivity.hudExpanded = false;
                View view4 = gameActivity.hudExpandedCard;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("hudExpandedCard");
                    throw null;
                }
                view4.setVisibility(8);
                View view5 = gameActivity.statsText;
                if (view5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statsText");
                    throw null;
                }
                view5.setVisibility(0);
                break;
            case 2:
                // Same steps as kind 1, so two different controls can collapse the HUD.
                gameActivity.hudExpanded = false;
                View view6 = gameActivity.hudExpandedCard;
                if (view6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("hudExpandedCard");
                    throw null;
                }
                view6.setVisibility(8);
                View view7 = gameActivity.statsText;
                if (view7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statsText");
                    throw null;
                }
                view7.setVisibility(0);
                break;
            case 3:
                LinearLayout linearLayout = new LinearLayout(gameActivity);
                linearLayout.setOrientation(1);
                linearLayout.setPadding(gameActivity.dp(16), gameActivity.dp(12), gameActivity.dp(16), gameActivity.dp(8));
                final EditText editText = new EditText(gameActivity);
                editText.setHint("e.g. god, give all, cg_fov 85, cg_drawFPS 1...");
                // Color -1 is opaque white; -7829368 is 0xFF888888, a mid gray for the hint.
                editText.setTextColor(-1);
                editText.setHintTextColor(-7829368);
                editText.setPadding(gameActivity.dp(12), gameActivity.dp(10), gameActivity.dp(12), gameActivity.dp(10));
                linearLayout.addView(editText);
                // The preset buttons sit in a horizontal scroller so the full row stays reachable
                // on narrow screens.
                HorizontalScrollView horizontalScrollView = new HorizontalScrollView(gameActivity);
                horizontalScrollView.setFillViewport(true);
                horizontalScrollView.setPadding(0, gameActivity.dp(8), 0, 0);
                LinearLayout linearLayout2 = new LinearLayout(gameActivity);
                linearLayout2.setOrientation(0);
                // Each pair is (command, label): the button shows the label, and its ClickHandler
                // receives the edit field and the command text.
                for (Pair pair : (List<Pair>) CollectionsKt.listOf(new Pair[]{new Pair("cg_fov 85", "Ultrawide (85°)"), new Pair("cg_fov 65", "Default (65°)"), new Pair("cg_drawFPS 1", "Show FPS"), new Pair("god", "God Mode"), new Pair("give all", "All Weapons"), new Pair("ufo", "UFO / Fly"), new Pair("r_fullbright 1", "Full Bright"), new Pair("cg_drawGun 0", "Hide Gun")})) {
                    Button button = new Button(gameActivity);
                    button.setText((String) pair.getSecond());
                    button.setTextSize(9.5f);
                    button.setAlpha(0.85f);
                    button.setPadding(gameActivity.dp(8), gameActivity.dp(2), gameActivity.dp(8), gameActivity.dp(2));
                    button.setMinHeight(gameActivity.dp(28));
                    button.setMinWidth(gameActivity.dp(48));
                    button.setOnClickListener(new ClickHandler(editText, (String) pair.getFirst(), 0));
                    // Buttons wrap their content, with a 6dp end margin between neighbors.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                    layoutParams.setMarginEnd(gameActivity.dp(6));
                    linearLayout2.addView(button, layoutParams);
                }
                horizontalScrollView.addView(linearLayout2);
                linearLayout.addView(horizontalScrollView);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(gameActivity);
                alertBuilder.setTitle("IW4 Console Command");
                alertBuilder.setView(linearLayout);
                // Run hands the edit field to TextInputListener with kind 1; Cancel has no
                // listener and only closes the dialog.
                TextInputListener textInputListener = new TextInputListener(editText, 1);
                alertBuilder.setPositiveButton("Run", textInputListener);
                alertBuilder.setNegativeButton(android.R.string.cancel, null);
                alertBuilder.show();
                break;
            default:
                gameActivity.showMenu();
                break;
        }
    }
}
