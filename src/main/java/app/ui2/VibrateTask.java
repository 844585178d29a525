/*
 * Runnable with two modes. Mode 0 plays or stops a short vibration from a rumble strength. Mode 1
 * calls waitForGameProcess on a MainActivity.
 */
package app.ui2;

import android.os.VibrationEffect;
import android.os.Vibrator;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.MainActivity;

import kotlin.ranges.RangesKt;

public final class VibrateTask implements Runnable {
    public final int mode;
    public final int value;
    public final Object target;

    public VibrateTask(int value, Vibrator target) {
        this.mode = 0;
        this.value = value;
        this.target = target;
    }

    public VibrateTask(MainActivity target, int value) {
        this.mode = 1;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        Object target = this.target;
        int value = this.value;
        switch (mode) {
            case 0:
                {
                    int flags = GameActivity.NO_FLAGS;
                    Vibrator vibrator = (Vibrator) target;
                    try {
                        // Zero or negative strength cancels any running vibration. Otherwise a 160
                        // ms one-shot plays: 32768 gives 32768*255/65535 = 127, and 100 computes 0
                        // and is raised to 1.
                        if (value <= 0) {
                            vibrator.cancel();
                        } else {
                            // Scale the 16-bit rumble strength to a 1..255 amplitude
                            vibrator.vibrate(VibrationEffect.createOneShot(160L, RangesKt.coerceIn(value * 255 / 65535, 1, 255)));
                        }
                    } catch (Throwable e) {}
                    // Any exception from the vibrator is discarded above, so a failure stays
                    // silent.
                    return;
                }
            default:
                {
                    // The call receives value plus one, so a value of 2 is passed as 3.
                    int flags = MainActivity.DEFAULT_FLAGS;
                    ((MainActivity) target).waitForGameProcess(value + 1);
                    return;
                }
        }
    }
}
