/*
 * Runs one of five dialog-button actions, chosen by the integer kind fixed at construction, with
 * target cast to whatever type that action needs. Kind 0 starts a capture task on a new thread and
 * 1 resets a layout editor to the default control layout. Kind 2 opens the all-files-access
 * settings screen, and 3 dismisses the dialog and runs the callback paired with the clicked item.
 * Any other kind clears the stored game directory. Kind and target must agree; a mismatch fails
 * with ClassCastException only when the button is clicked.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.teltevo.recomp.CapturesActivity;
import com.teltevo.recomp.FileBrowserActivity;
import com.teltevo.recomp.SettingsActivity;

import app.util.Checks;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Holds a CapturesActivity, LayoutEditor, FileBrowserActivity, list of pairs or
     * SettingsActivity, depending on kind.
     */
    public final Object target;
    public final int kind;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.kind;
        Object obj = this.target;
        switch (i2) {
            case 0:
                new Thread(new CapturesTask((CapturesActivity) obj, 0)).start();
                break;
            case 1:
                LayoutEditor layoutEditor = (LayoutEditor) obj;
                ControlLayout layout = layoutEditor.view.getLayout();
                // The default is built at the current layout's base size so the copied elements
                // share its coordinate space; elements are replaced in place, so the view keeps
                // the same ControlLayout object.
                ControlLayout defaultLayout = GameSupport.buildControlLayout(layout.baseWidth, layout.baseHeight);
                List list = layout.elements;
                list.clear();
                list.addAll(defaultLayout.elements);
                LayoutView layoutView = layoutEditor.view;
                // The old selection may point at an element no longer in the list, so it is
                // cleared before the redraw and editor refresh.
                layoutView.setSelected(null);
                layoutView.invalidate();
                layoutEditor.refresh();
                break;
            case 2:
                FileBrowserActivity fileBrowserActivity = (FileBrowserActivity) obj;
                try {
                    // The app-specific permission screen is tried first; if starting it throws,
                    // the general list is tried, and if that also throws the click does nothing.
                    Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + fileBrowserActivity.getPackageName()));
                    fileBrowserActivity.startActivity(intent);
                } catch (Throwable unused) {
                    try {
                        Intent intent2 = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                        fileBrowserActivity.startActivity(intent2);
                    } catch (Throwable unused2) {
                    }
                }
                break;
            case 3:
                // The target is a list of pairs whose second item is a callback; index i picks the
                // clicked entry, so clicking item 2 runs the callback of pair 2 with this dialog,
                // after dismissal.
                dialogInterface.dismiss();
                ((Function1) ((Pair) ((ArrayList) obj).get(i)).getSecond()).invoke(dialogInterface);
                break;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) obj;
                GameSettings gameSettings = settingsActivity.prefs;
                // Both prefs and the paths label must already be set; otherwise the checks helper
                // gets the property name and the branch ends in a throw.
                if (gameSettings != null) {
                    // An empty directory string is stored, then the label shows its reset text and
                    // the patch state is refreshed.
                    gameSettings.setGameDirectory("");
                    TextView textView = settingsActivity.pathsText;
                    if (textView != null) {
                        textView.setText(settingsActivity.getString(2131558811));
                        settingsActivity.refreshPatchState(true);
                        break;
                    } else {
                        Checks.throwUninitialized("paths");
                        throw null;
                    }
                } else {
                    Checks.throwUninitialized("prefs");
                    throw null;
                }
        }
    }
}
