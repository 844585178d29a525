/*
 * Packages a controls-editor action as a Kotlin Function0: mode 0 saves the overlay's current
 * layout, passing the activity to save, and any other mode finishes the activity. Both paths
 * return Unit.
 */
package app.ui2;

import com.teltevo.recomp.ControlsEditorActivity;
import app.util.Checks;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ControlsEditorAction implements Function0 {
    public final int mode;
    public final ControlsEditorActivity activity;

    // mode 0 binds the overlay layout to the activity, any other mode finishes the activity
    public ControlsEditorAction(ControlsEditorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        final ControlsEditorActivity ctx = activity;
        final int flag = ControlsEditorActivity.DEFAULT_STATE;
        switch(mode) {
            case 0 -> {
                final LayoutView overlay = ctx.overlay;
                // A mode 0 action needs the overlay initialised first; otherwise
                // Checks.throwUninitialized reports "overlay".
                if (overlay == null) {
                    Checks.throwUninitialized("overlay");
                    throw null;
                }
                overlay.getLayout().save(ctx);
                return Unit.INSTANCE;
            }
            default -> {
                ctx.finish();
                return Unit.INSTANCE;
            }
        }
    }
}
