package app.ui2;

/**
 * One recorded input state of a device (pads 0-3, 4 = touch overlay), time in ms from the start
 * of the recording. The macro file holds the nine fields in this order.
 */
public final class MacroEvent {
    public final long time;
    public final int pad;
    public final int state0;
    public final int state1;
    public final int state2;
    public final float axis0;
    public final float axis1;
    public final float axis2;
    public final float axis3;

    public MacroEvent(long time, int pad, int state0, int state1, int state2, float axis0, float axis1, float axis2,
            float axis3) {
        this.time = time;
        this.pad = pad;
        this.state0 = state0;
        this.state1 = state1;
        this.state2 = state2;
        this.axis0 = axis0;
        this.axis1 = axis1;
        this.axis2 = axis2;
        this.axis3 = axis3;
    }
}
