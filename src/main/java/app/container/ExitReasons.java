package app.container;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** The process exits Android recorded for this app (API 30 and later). */
public final class ExitReasons {
    private ExitReasons() {
    }

    public static List<ApplicationExitInfo> historicalExits(ActivityManager manager) {
        return manager.getHistoricalProcessExitReasons(null, 0, 0);
    }
}
