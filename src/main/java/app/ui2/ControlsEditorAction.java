package app.ui2;

import com.teltevo.recomp.ControlsEditorActivity;
import functions.Supplier;
import checks.Checks;
import core.ResultSentinel;

public final class ControlsEditorAction implements Supplier {
    public final int mode;
    public final ControlsEditorActivity activity;

    // mode 0 binds the overlay layout to the activity, any other mode finishes the activity
    public ControlsEditorAction(ControlsEditorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Both modes return ResultSentinel.value, so the result never tells the caller which branch
     * ran.
     */
    @Override
    public Object get() {
        final ControlsEditorActivity ctx = activity;
        final int flag = ControlsEditorActivity.DEFAULT_STATE;
        switch(mode) {
            case 0 -> {
                final OverlayView overlay = ctx.overlay;
                // Mode 0 needs overlay to be set before this runs; otherwise it throws instead of
                // binding.
                if (overlay == null) {
                    Checks.throwUninitialized("overlay");
                    throw null;
                }
                overlay.getLayout().bind(ctx);
                return ResultSentinel.value;
            }
            default -> {
                ctx.finish();
                return ResultSentinel.value;
            }
        }
    }
}
