package app.hud;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

import app.ui2.CaptureSession;
import app.ui2.GameSettings;
import app.ui2.PixelCopyCallback;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.NativeBridge;

import java.io.File;
import java.util.Locale;

/**
 * Kind 2 refreshes the game HUD from the runtime's stats twice a second (target GameActivity);
 * kind 1 samples the stats and keeps one frame a second while a capture records (target
 * CaptureSession). Each run posts itself again until it is removed.
 */
public final class HudRefresher implements Runnable {
    public final int kind;
    public final Object target;

    public HudRefresher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 1) {
            CaptureSession session = (CaptureSession) target;
            if (!session.recording) {
                return;
            }
            session.sampleStats();
            captureFrame(session);
            session.getMainHandler().postDelayed(this, 1000L);
            return;
        }
        GameActivity activity = (GameActivity) target;
        if (activity.isFinishing()) {
            return;
        }
        refresh(activity);
        // onCreate and onResume both post it; only one run stays pending.
        activity.mainHandler.removeCallbacks(this);
        activity.mainHandler.postDelayed(this, 500L);
    }

    /** One frame of the surface into the capture's frames folder, unless the last one is still being written. */
    private static void captureFrame(CaptureSession session) {
        SurfaceView view = session.getSurfaceView();
        File folder = session.outputFile;
        if (view == null || folder == null || session.stopping || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        session.stopping = true;
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            int index = session.getPendingCount();
            session.setPendingCount(index + 1);
            long elapsed = SystemClock.elapsedRealtime() - session.getStartTimeMs();
            PixelCopy.request(view, bitmap, new PixelCopyCallback(index, elapsed, session, bitmap, new File(folder, "frames")),
                    session.getMainHandler());
        } catch (Throwable e) {
            session.stopping = false;
        }
    }

    private static void refresh(GameActivity activity) {
        float[] stats = activity.statsSamples;
        if (NativeBridge.INSTANCE.isLoaded()) {
            try {
                NativeBridge.INSTANCE.nativeStats(stats);
            } catch (Throwable ignored) {
            }
        }
        long now = SystemClock.elapsedRealtime();
        GameSettings prefs = activity.prefs;
        int level = prefs.getHudLevel();
        float cpu = activity.cpuUsagePercent;
        String cpuText = cpu < 0f ? "-" : String.format(Locale.US, "%.0f%%", cpu);
        if (level != 0) {
            String line;
            if (level == 1) {
                line = String.format(Locale.US, "%.0f fps", stats[0]);
            } else if (level == 2) {
                line = String.format(Locale.US, "%.0f fps · %.1f ms · CPU %s", stats[0], stats[4], cpuText);
            } else {
                line = String.format(Locale.US, "%.0f fps · %.1f ms · CPU %s · %dx%d · tex %d MB", stats[0], stats[4],
                        cpuText, (int) stats[2], (int) stats[3], (int) stats[1]);
            }
            activity.statsText.setText(line);
        }
        if (activity.hudExpanded) {
            activity.hudExpandedText.setText(String.format(Locale.US,
                    "fps %.1f  frame %.1f ms\nsurface %dx%d  textures %d MB\nCPU %s",
                    stats[0], stats[4], (int) stats[2], (int) stats[3], (int) stats[1], cpuText));
        }
        CaptureSession session = activity.getHudController();
        if (session.recording && activity.captureButton.getVisibility() == View.VISIBLE) {
            long seconds = (now - session.getStartTimeMs()) / 1000L;
            activity.captureButton.setText(String.format(Locale.US, "\u25a0 STOP %d:%02d", seconds / 60, seconds % 60));
        }
    }
}
