/*
 * A Function0 whose job is picked by the constructor. The MainActivity constructor makes mode 0,
 * which stores the application context in GameSupport and recovers an interrupted patch, ignoring
 * any failure. The Context-only constructor makes mode 1, a watchdog loop that never returns
 * unless its thread is interrupted, so it must run on a thread of its own.
 */
package app.ui2;

import android.content.Context;
import android.os.SystemClock;

import com.teltevo.recomp.MainActivity;

import app.util.Checks;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.List;

public final class StallMonitor implements Function0<Unit> {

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
    public final Unit invoke() {
        switch (this.mode) {
            case 0:
                Context context = this.context;
                int i = MainActivity.DEFAULT_FLAGS;
                try {
                    Checks.checkNotNull(context);
                    GameSupport.appContext = context.getApplicationContext();
                    GameSupport.recoverInterruptedPatch();
                } catch (Throwable th) {
                }
                return Unit.INSTANCE;
            default:
                Context context2 = this.context;
                long lastDumpMs = 0;
                // Every second, logs the main thread's stack once it has lagged over 2 s (at most every 5 s)
                while (true) {
                    try {
                        try {
                            Thread.sleep(1000L);
                            long uptime = SystemClock.uptimeMillis();
                            // The lag is only meaningful if lastHeartbeatMillis also comes from
                            // uptimeMillis; a heartbeat at 10000 with uptime 12500 gives 2500 ms,
                            // enough to log if the last dump was at 7500 or earlier.
                            long lag = uptime - GameSupport.lastHeartbeatMillis;
                            if (lag > 2000 && uptime - lastDumpMs >= 5000) {
                                List stack = GameSupport.captureMainThreadStack();
                                // Empty or idle stacks are skipped and don't start the 5 s pause,
                                // because lastDumpMs only moves after a record is logged.
                                if (!stack.isEmpty() && !GameSupport.isIdleMainThread(stack)) {
                                    try {
                                        EventLog.INSTANCE.log(context2, "stall",
                                                new Pair("ms", String.valueOf(lag)),
                                                new Pair("thread", "main"),
                                                new Pair("stack", CollectionsKt.joinToString(stack,
                                                        " <- ", "", "", -1, "...",
                                                        new Transform(18))));
                                    } catch (Throwable th) {
                                    }
                                    lastDumpMs = uptime;
                                }
                            }
                        } catch (InterruptedException e) {
                            return Unit.INSTANCE;
                        }
                    } catch (Throwable th2) {
                    }
                }
        }
    }
}
