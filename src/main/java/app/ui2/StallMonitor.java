package app.ui2;

import android.content.Context;
import android.os.SystemClock;

import com.teltevo.recomp.MainActivity;

import java.util.List;

/**
 * Mode 0 (two-argument constructor) runs recovery once. Mode 1 watches for main-thread stalls and
 * returns only when interrupted.
 */
public final class StallMonitor implements g0.a_2 {

    public final int mode;
    public final Context context;

    public StallMonitor(Context context) {
        this.mode = 1;
        this.context = context;
    }

    public StallMonitor(MainActivity mainActivity, Context context) {
        this.mode = 0;
        this.context = context;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                Context context = this.context;
                int i = MainActivity.DEFAULT_FLAGS;
                try {
                    h0.c.b(context);
                    // appContext is set before recovery runs. Any failure is swallowed, so the
                    // caller continues regardless.
                    GameSupport.appContext = context.getApplicationContext();
                    GameSupport.recoverInterruptedPatch();
                } catch (Throwable th) {
                }
                return V.f_2.c;
            default:
                Context context2 = this.context;
                long lastDumpMs = 0;
                // Every second, logs the main thread's stack once it has lagged over 2 s (at most every 5 s)
                while (true) {
                    try {
                        try {
                            Thread.sleep(1000L);
                            long uptime = SystemClock.uptimeMillis();
                            long lag = uptime - GameSupport.lastHeartbeatMillis;
                            // For example, a heartbeat at 10000 ms and uptime 12500 ms give a lag
                            // of 2500, which is over 2000. Since lastDumpMs starts at 0, the first
                            // dump needs uptime of at least 5000.
                            if (lag > 2000 && uptime - lastDumpMs >= 5000) {
                                List stack = GameSupport.captureMainThreadStack();
                                // An empty or idle stack leaves lastDumpMs unchanged, so the check
                                // repeats next second.
                                if (!stack.isEmpty() && !GameSupport.isIdleMainThread(stack)) {
                                    try {
                                        EventLog.INSTANCE.log(context2, "stall",
                                                new V.a_2("ms", String.valueOf(lag)),
                                                new V.a_2("thread", "main"),
                                                new V.a_2("stack", W.k_2.Z(stack,
                                                        " <- ", null, null,
                                                        new Transform(18), 30)));
                                    } catch (Throwable th) {
                                    }
                                    // Set even if logging threw, so a failing log cannot trigger a
                                    // dump every second.
                                    lastDumpMs = uptime;
                                }
                            }
                        } catch (InterruptedException e) {
                            // Interrupt is the only exit. Other throwables are swallowed so the
                            // watchdog keeps running.
                            return V.f_2.c;
                        }
                    } catch (Throwable th2) {
                    }
                }
        }
    }
}
