package app.ui2;

import android.os.PowerManager;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.NativeBridge;

// Forwards the device's thermal status to the native side, ignoring any failure.
public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {
    public ThermalStatusListener() {
    }

    @Override
    public final void onThermalStatusChanged(int i) {
        int noFlags = GameActivity.NO_FLAGS;
        // Throwable is caught, so errors as well as exceptions from the native call end here and
        // that status change is dropped.
        try {
            NativeBridge.INSTANCE.nativeSetThermalStatus(i);
        } catch (Throwable e) {
        }
    }

}
