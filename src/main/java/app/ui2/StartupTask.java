/*
 * Runs one of three startup actions, chosen by kind, when invoked as a Function0, casting the held
 * context to the type that action needs. Kind 0 tries automatic driver setup on a MainActivity,
 * kind 1 reads a PatchInstallService cancel flag, and any other kind builds GameSettings for an
 * activity.
 */
package app.ui2;

import android.content.ContextWrapper;

import androidx.appcompat.app.AppCompatActivity;
import app.prefs.HashStringUtils;
import com.teltevo.recomp.MainActivity;
import com.teltevo.recomp.PatchInstallService;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.util.Checks;

public final class StartupTask implements Function0 {
  public final int kind;
  public final ContextWrapper context;

  /**
   * The context must be of the type the chosen kind casts to, otherwise create throws
   * ClassCastException.
   */
  public StartupTask(ContextWrapper context, int kind) {
    this.kind = kind;
    this.context = context;
  }

  @Override
  public final Object invoke() {
    return create();
  }

  public final Object create() {
    ContextWrapper contextWrapper = this.context;
    switch (this.kind) {
      case 0:
        // Driver auto-setup: marked as tried unless a supported GPU got no driver
        MainActivity mainActivity = (MainActivity) contextWrapper;
        String gpuRenderer = "";
        // If GPU detection throws, the renderer string stays empty and the task continues.
        try {
          GameSettings settings = mainActivity.prefs;
          if (settings == null) {
            Checks.throwUninitialized("prefs");
            throw null;
          }
          gpuRenderer = GameSupport.detectTier(mainActivity, settings).specs.gpu;
        } catch (Throwable th) {
        }
        Source source = DriverDownloader.INSTANCE.getStableSource();
        int adrenoGeneration = DriverDownloader.parseAdrenoGeneration(gpuRenderer);
        // Only generations 6 to 8 take the driver path. Generation 7, for example, downloads a
        // driver when none is installed, while 5 or 9 marks the attempt as tried straight away.
        if ((6 <= adrenoGeneration && adrenoGeneration < 9)) {
          DriverImporter driverImporter = new DriverImporter(mainActivity, 0);
          if (!driverImporter.listDrivers().isEmpty()) {
            GameSettings prefs = mainActivity.prefs;
            if (prefs == null) {
              Checks.throwUninitialized("prefs");
              throw null;
            }
            HashStringUtils.putBoolean(prefs.preferences, "driverAutoTried", true);
          } else if (DriverDownloader.downloadDriver(mainActivity, gpuRenderer, driverImporter, RecommendedMode.RECOMMENDED) instanceof Done) {
            GameSettings prefs2 = mainActivity.prefs;
            if (prefs2 == null) {
              Checks.throwUninitialized("prefs");
              throw null;
            }
            HashStringUtils.putBoolean(prefs2.preferences, "driverAutoTried", true);
          }
        } else {
          GameSettings prefs3 = mainActivity.prefs;
          if (prefs3 == null) {
            Checks.throwUninitialized("prefs");
            throw null;

          }
          HashStringUtils.putBoolean(prefs3.preferences, "driverAutoTried", true);

        }
        return Unit.INSTANCE;

      case 1:
        // Returns the current value of the service's cancel flag.
        return ((PatchInstallService) contextWrapper).cancelFlag.get();
      default:
        return new GameSettings((AppCompatActivity) contextWrapper);
    }
  }
}
