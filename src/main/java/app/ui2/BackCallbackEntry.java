package app.ui2;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.PatchImportActivity;

/**
 * An activity payload starts enabled with the caller's kind.
 */
public final class BackCallbackEntry extends OnBackPressedCallback {
    public int kind;
    public Object payload;

    public BackCallbackEntry(AppCompatActivity payload, int kind) {
        super(true);
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Kind 1: the game leaves layout editing, or else opens its menu. Kind 3: the importer leaves,
     * asking first while an install runs.
     */
    @Override
    public final void handleOnBackPressed() {
        if (kind == 1) {
            GameActivity game = (GameActivity) payload;
            if (game.overlay.getEditing()) {
                game.finishEditing();
            } else {
                game.showMenu();
            }
        } else {
            ((PatchImportActivity) payload).confirmCancel();
        }
    }
}
