/*
 * Connects PatchImportActivity to PatchInstallService. On connect it stores the binder and service
 * on the activity, swaps in a fresh progress listener and feeds it the current state right away.
 * On a disconnect, a dead binding, a null binding or a binder of the wrong type, it logs the cause
 * and falls back to scheduleLiveRefresh. The activity fields it sets, such as serviceBound and
 * bindRequestedAt, are read by PatchPollTask to decide whether to bind again.
 */
package app.ui2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchInstallService;

import kotlin.Pair;

public final class PatchServiceConnection implements ServiceConnection {
    public final PatchImportActivity activity;

    public PatchServiceConnection(PatchImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        PatchBinder binder = (service instanceof PatchBinder) ? (PatchBinder) service : null;
        // A binder of any other type is treated as a failure: nothing is stored, and the activity
        // falls back to refreshing from files.
        if (binder == null) {
            activity.logDisconnect("bad_binder");
            activity.scheduleLiveRefresh();
            return;
        }
        ActionHandler old = activity.serviceListener;
        if (old != null) {
            // Detach the previous listener from the previously bound service; failures are ignored.
            try {
                PatchBinder previous = activity.bindingHolder;
                if (previous != null) {
                    previous.service.listeners.remove(old);
                }
            } catch (Throwable t) {
            }
        }
        activity.installService = binder.service;
        activity.bindingHolder = binder;
        activity.serviceBound = true;
        activity.serviceConnected = true;
        // Resetting to 0 marks that no bind is pending. The start-wait log in PatchPollTask uses
        // bindRequestedAt as a fallback start time.
        activity.bindRequestedAt = 0L;
        ActionHandler listener = new ActionHandler(activity, 1);
        activity.serviceListener = listener;
        binder.service.listeners.add(listener);
        InstallState state = binder.service.currentState;
        // If the service has not published a state yet, one is built from installRunning so the
        // listener still gets an initial update.
        if (state == null) {
            state = new InstallState(null, null, binder.service.installRunning);
        }
        // The listener is called directly, so the activity shows the current state without waiting
        // for the service's next publish.
        listener.onProgress(state);
        activity.logEvent("ui.bind", new Pair[]{
                new Pair("runningNow", String.valueOf(PatchInstallService.running)),
                new Pair("bound", String.valueOf(activity.serviceBound))});
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.releaseService(false);
        // Stamped so that when startedAt is unset, a later start-wait log measures from this drop.
        activity.bindRequestedAt = System.currentTimeMillis();
        activity.logDisconnect("disconnected");
        activity.scheduleLiveRefresh();
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        // A dead binding and a null binding pass true to releaseService, unlike a plain
        // disconnect, and leave bindRequestedAt unchanged.
        activity.releaseService(true);
        activity.logDisconnect("binding_died");
        activity.scheduleLiveRefresh();
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        activity.releaseService(true);
        activity.logDisconnect("null_binding");
        activity.scheduleLiveRefresh();
    }
}
