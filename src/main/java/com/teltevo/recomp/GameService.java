/*
 * Turns each start request into a foreground service with an ongoing, low-importance notification
 * titled with the app's label.
 */
package com.teltevo.recomp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keeps the game process in the foreground while the runtime runs; GameActivity starts and stops it. */
public final class GameService extends Service {
    public static final String CHANNEL_ID = "pes17-game";
    public static final int NOTIFICATION_ID = 20544;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does nothing, so repeating this on every
        // start is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Game", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // If the system kills the process, the service is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service can only be started.
        return null;
    }
}
