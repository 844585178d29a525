/*
 * Delivers install snapshots to callers. A cached Snapshot younger than 2000 ms is handed back on
 * the main-thread handler, or inline when there is none; otherwise the callback joins a pending
 * list and at most one SnapshotBuildTask is submitted to a single-thread executor. The lock guards
 * loading and pendingCallbacks so requests arriving during a build wait for that build instead of
 * starting another.
 */
package app.archive;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import prefs.SnapshotBuildTask;
import app.ui2.DaemonThreadFactory;
import app.ui2.ProcessNameProvider;
import kotlin.Lazy;
import kotlin.LazyKt;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.jvm.functions.Function1;

public abstract class SnapshotLoader {
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new DaemonThreadFactory(2));

    /**
     * volatile so a request on any thread sees the latest snapshot without taking the lock.
     */
    public static volatile Snapshot cachedSnapshot = null;

    public static final Object lock = new Object();
    /**
     * Guarded by lock; once set, later requests only add their callbacks and return.
     */
    public static boolean loading = false;

    public static final ArrayList pendingCallbacks = new ArrayList();

    public static final Lazy mainHandler =
            LazyKt.lazy(new ProcessNameProvider(5));

    public static void request(AppCompatActivity ctx,
                               boolean forceRefresh,
                               Function1 callback) {
        Snapshot cached = cachedSnapshot;
        // Example: a snapshot built 1500 ms ago is fresh, one built 2000 ms or more ago is not.
        boolean isFresh = cached != null && (System.currentTimeMillis() - cached.builtAt) < 2000L;

        // forceRefresh skips the cache even when a fresh snapshot exists.
        if (cached != null && isFresh && !forceRefresh) {
            SnapshotDispatchTask dispatch = new SnapshotDispatchTask(callback, cached, 0);
            Handler handler = (Handler) mainHandler.getValue();
            if (handler == null) {
                // No main-thread handler: run inline.
                dispatch.invoke();
            }
            else {
                handler.post(new DispatchRunnable(0, dispatch));
            }
            return;
        }

        // Adding the callback and checking loading under one lock means each callback is queued
        // before a build is started or joined.
        synchronized (lock) {
            pendingCallbacks.add(callback);
            if (loading) {
                return;
            }
            loading = true;
        }

        // The application context outlives the activity, so the background build does not keep the
        // activity alive.
        Context appCtx = ctx.getApplicationContext();
        executor.execute(new SnapshotBuildTask(appCtx, 2));
    }
}
