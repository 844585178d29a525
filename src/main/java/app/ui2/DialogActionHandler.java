/*
 * One callback class whose kind picks one of five actions on a target and an extra value fixed at
 * construction: logging a play message, posting install results to the main or settings screen on
 * the UI thread, restarting a patch scan with entered text, or toggling developer tools. The
 * meaning of target, extra and the argument changes with kind, and each branch casts them to the
 * types it expects.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;

import app.prefs.HashStringUtils;
import com.teltevo.recomp.MainActivity;
import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.SettingsActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class DialogActionHandler implements Function1 {
    public final int kind;
    public final Object target;
    public final Object extra;

    /**
     * Argument order is target, kind, extra, which differs from the field order.
     */
    public DialogActionHandler(Object obj, int i, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.extra = obj2;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        Object obj2 = this.target;
        Object obj3 = this.extra;
        switch (this.kind) {
            // Kind 0: target is a log function and extra is a name; argument "started" with name
            // "intro" logs "play intro: started".
            case 0: {
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "it");
                ((Function1) obj2).invoke("play " + ((String) obj3) + ": " + str);
                result = Unit.INSTANCE;
                break;
            }
            // Kind 1: the InstallDone argument and the button go to a UiCallbackRunnable of kind
            // 3, which is posted to run on the UI thread.
            case 1: {
                MainActivity mainActivity = (MainActivity) obj2;
                mainActivity.runOnUiThread(new UiCallbackRunnable(mainActivity, (Button) obj3, (InstallDone) obj, 3));
                result = Unit.INSTANCE;
                break;
            }
            case 2: {
                String str2 = (String) obj;
                // Kind 2: a null answer sends the importer back to the pick step; otherwise the
                // scan restarts with a copy of the spec whose last field holds the entered text.
                if (str2 != null) {
                    // An empty entry is stored as null
                    ((PatchImportActivity) obj2).startScan(new PatchSourceSpec(((PatchSourceSpec) obj3).kind, ((PatchSourceSpec) obj3).path, ((PatchSourceSpec) obj3).uri, ((PatchSourceSpec) obj3).treeUri, ((PatchSourceSpec) obj3).displayName, str2.length() == 0 ? null : str2));
                } else {
                    ((PatchImportActivity) obj2).setStep(InstallStep.PICK);
                }
                result = Unit.INSTANCE;
                break;
            }
            // Kind 3: the flag is saved as developerTools, and each listed view is shown or set to
            // GONE so that it takes no layout space.
            case 3: {
                boolean booleanValue = ((Boolean) obj).booleanValue();
                GameSettings gameSettings = ((SettingsActivity) obj2).prefs;
                if (gameSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    gameSettings = null;
                }
                HashStringUtils.putBoolean(gameSettings.preferences, "developerTools", booleanValue);
                Iterator iterator = ((List) obj3).iterator();
                while (iterator.hasNext()) {
                    ((View) iterator.next()).setVisibility(booleanValue ? View.VISIBLE : View.GONE);
                }
                result = Unit.INSTANCE;
                break;
            }
            // Any other kind works like kind 1 but for the settings screen, using
            // UiCallbackRunnable kind 5.
            default: {
                SettingsActivity settingsActivity = (SettingsActivity) obj2;
                settingsActivity.runOnUiThread(new UiCallbackRunnable(settingsActivity, (Button) obj3, (InstallDone) obj, 5));
                result = Unit.INSTANCE;
                break;
            }
        }
        return result;
    }
}
