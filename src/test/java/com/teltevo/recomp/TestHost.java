package com.teltevo.recomp;

import android.app.Application;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/** What a device gives an app and Robolectric leaves empty: a hardware feature list and the native library folder, the
 * app's own uid, a shared storage volume. */
public final class TestHost {
    private TestHost() {
    }

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        FeatureInfo touch = new FeatureInfo();
        touch.name = PackageManager.FEATURE_TOUCHSCREEN;
        Shadows.shadowOf(app.getPackageManager()).addSystemAvailableFeature(touch);
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        ShadowEnvironment.addExternalDir("emulated-0");
        // The build puts the runtime stand-in (libpes17.so) here; surefire passes it as java.library.path.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        return app;
    }
}
