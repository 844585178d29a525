package app.tasks;

import android.os.Handler;
import android.os.SystemClock;

import app.ui2.GameSupport;

/**
 * The main-thread heartbeat of the stall watch (kind 4, the only one used): records the time the
 * main looper last ran it and posts itself again one second later. StallMonitor compares against
 * that time.
 */
public final class HandlerTask implements Runnable {
    public final Handler handler;

    public HandlerTask(int kind, Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        GameSupport.lastHeartbeatMillis = SystemClock.uptimeMillis();
        handler.postDelayed(this, 1000L);
    }
}
