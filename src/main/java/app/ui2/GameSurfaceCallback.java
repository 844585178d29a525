/*
 * Keeps the game's drawing surface at a scaled size and tells native code about surface changes.
 * surfaceChanged compares the buffer with the view size times the resolution scale. On a mismatch
 * it requests that fixed size and waits for the next change call; on a match it passes the surface
 * and the display refresh rate to native code. Creation starts a stall watch, and destruction
 * notifies native code.
 */
package app.ui2;

import android.view.SurfaceHolder;
import android.view.View;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.NativeBridge;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class GameSurfaceCallback implements SurfaceHolder.Callback {
    public final GameActivity activity;

    public GameSurfaceCallback(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        GameActivity gameActivity = this.activity;
        GameSettings gameSettings = gameActivity.prefs;
        if (gameSettings == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            gameSettings = null;
        }
        float resolutionScale = gameSettings.getResolutionScale();
        View view = gameActivity.surfaceView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("surfaceView");
            view = null;
        }
        // The target size is the view size times the scale, rounded, with a minimum of 320 by 240:
        // a 1920x1080 view at 0.5 gives 960x540, and at 0.1 gives 320x240.
        int max = Math.max(320, MathKt.roundToInt(view.getWidth() * resolutionScale));
        View view2 = gameActivity.surfaceView;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("surfaceView");
            view2 = null;
        }
        int max2 = Math.max(240, MathKt.roundToInt(view2.getHeight() * resolutionScale));
        // Only hand the surface to native code once the buffer has the scaled size
        if (width == max && height == max2) {
            NativeBridge.INSTANCE.nativeSurfaceChanged(holder.getSurface(), width, height, GameActivity.getRefreshRate(gameActivity));
            return;
        }
        // The resized buffer arrives in a later surfaceChanged call, where it takes the matching
        // branch above.
        holder.setFixedSize(max, max2);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        GameSupport.startStallWatch(this.activity);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        NativeBridge.INSTANCE.nativeSurfaceDestroyed();
    }
}
