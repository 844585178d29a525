package prefs;

import android.content.Context;
import android.os.Handler;

import app.archive.DispatchRunnable;
import app.archive.Snapshot;
import app.archive.SnapshotDispatchTask;
import app.archive.SnapshotLoader;
import app.archive.StorageFacts;
import app.format.PatchSupport;
import app.ui2.GameSupport;
import app.ui2.InstalledDataState;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/**
 * Builds a fresh Snapshot on SnapshotLoader's executor, publishes it as the cached snapshot and
 * hands it to every callback queued while it was built. Only mode 2 (the patches dashboard) is used.
 */
public final class SnapshotBuildTask implements Runnable {
    public final Context context;

    public SnapshotBuildTask(Context context, int mode) {
        this.context = context;
    }

    @Override
    public void run() {
        Snapshot snapshot = null;
        try {
            InstalledDataState state = GameSupport.loadInstallState();
            StorageFacts storage = null;
            String error = null;
            // The install state alone is still worth showing when measuring the folders fails.
            try {
                storage = PatchSupport.collectInstallStatus(context);
            } catch (Throwable t) {
                error = t.getMessage() != null ? t.getMessage() : t.toString();
            }
            snapshot = new Snapshot(state, storage, System.currentTimeMillis(), error);
            SnapshotLoader.cachedSnapshot = snapshot;
        } finally {
            // loading is cleared even when the build failed, so the next request starts a new one.
            ArrayList callbacks;
            synchronized (SnapshotLoader.lock) {
                callbacks = new ArrayList(SnapshotLoader.pendingCallbacks);
                SnapshotLoader.pendingCallbacks.clear();
                SnapshotLoader.loading = false;
            }
            if (snapshot != null) {
                Handler handler = (Handler) SnapshotLoader.mainHandler.getValue();
                for (Object callback : callbacks) {
                    SnapshotDispatchTask dispatch = new SnapshotDispatchTask((Function1) callback, snapshot, 1);
                    if (handler == null) {
                        dispatch.invoke();
                    } else {
                        handler.post(new DispatchRunnable(0, dispatch));
                    }
                }
            }
        }
    }
}
