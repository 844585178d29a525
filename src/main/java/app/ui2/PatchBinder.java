package app.ui2;

import android.os.Binder;

import com.teltevo.recomp.PatchInstallService;

/**
 * Hands the service instance directly to in-process clients. The connection rejects any other
 * binder type.
 */
public final class PatchBinder extends Binder {
    public final PatchInstallService service;

    public PatchBinder(PatchInstallService service) {
        super();
        this.service = service;
    }

    /** Receives each state the service publishes, on the main thread. */
    public interface StateListener {
        void onProgress(InstallState state);
    }
}
