package app.container;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.teltevo.recomp.PatchInstallService;

/**
 * Puts the install service in the foreground with the dataSync type that API 34 and later require.
 */
public final class ForegroundNotifier {
    private ForegroundNotifier() {
    }

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(PatchInstallService.NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
