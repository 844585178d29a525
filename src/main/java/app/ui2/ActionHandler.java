/*
 * Routes one callback to one of four hosts chosen by kind. Kind 0 selects a control element in a
 * ControlsEditorActivity panel, 1 hands an InstallState to a PatchImportActivity, 2 processes
 * InstallProgress inside a PatchInstallService, and any other value redraws a PatchesActivity from
 * a Snapshot. onProgress, emit and dispatch all forward to invoke, so the host's class and the
 * argument's type must match kind or a cast fails.
 */
package app.ui2;

import android.content.ContextWrapper;

import app.archive.Snapshot;
import app.install.InstallPhase;
import app.install.InstallProgress;
import app.install.Outcome;
import app.prefs.DispatchTask;
import app.util.Checks;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import text.StringUtils;
import com.teltevo.recomp.ControlsEditorActivity;
import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchInstallService;
import com.teltevo.recomp.PatchesActivity;
import com.teltevo.recomp.R;

public final class ActionHandler implements Function1, PatchBinder.StateListener {
  public final ContextWrapper host;
  /**
   * Fixed at construction; it picks the branch of invoke and thereby the types expected for host
   * and param.
   */
  public final int kind;

  public ActionHandler(ContextWrapper host, int kind) {
    this.kind = kind;
    this.host = host;
  }

  @Override
  public final Object invoke(Object param) {
    switch (kind) {
      case 0:
        ControlElement entry = (ControlElement) param;
        LayoutEditor layoutEditor = ((ControlsEditorActivity) host).panel;
        if (layoutEditor == null) Checks.fail("panel");
        layoutEditor.selectElement(entry);
        return Unit.INSTANCE;
      case 1:
        InstallState state = (InstallState) param;
        Checks.notNullParam(state, "snapshot");
        PatchImportActivity activity = (PatchImportActivity) host;
        // The state is not handled here; the task is queued with runOnUiThread so the activity
        // handles it on its main thread.
        activity.runOnUiThread(new DispatchTask(activity, 7, state));
        return Unit.INSTANCE;
      case 2:
        InstallProgress progress = (InstallProgress) param;
        PatchInstallService service = (PatchInstallService) host;
        Checks.notNullParam(progress, "value");
        if (!service.installRunning) {
          // Progress that arrives while no install runs is dropped, and compareAndSet lets only
          // the first such drop be logged while cancelRequested stays true.
          if (service.cancelRequested.compareAndSet(false, true)) {
            EventLog eventLog = EventLog.INSTANCE;
            String string = service.installId;
            if (string == null) string = "";
            Pair[] pairArr = new Pair[3];
            pairArr[0] = new Pair("id", string);
            pairArr[1] = new Pair("phase", progress.phase.name());
            pairArr[2] = new Pair("percent", String.valueOf(progress.percent));
            eventLog.log(service, "install.ignored_progress", pairArr);
          }
        } else {
          service.onProgress(progress);
          // committed makes the cleanup result file get written once, on the first CLEANING
          // progress; later CLEANING updates skip it.
          if (progress.phase == InstallPhase.CLEANING && !service.committed) {
            service.committed = true;
            String stringResult = service.getString(R.string.install_cleanup);
            Checks.notNullResult(stringResult, "getString(...)");
            service.writeResultFile(service.buildResult(Outcome.SUCCESS, progress.phase, stringResult, service.installedItems, 0L));
          }
          service.publish(new InstallState(progress, null, true));
          // installRunning is read again after onProgress and publish, so no notification is shown
          // once the install is no longer marked running.
          if (service.installRunning) {
            InstallPhase phase = progress.phase;
            if (phase == InstallPhase.STAGING || phase == InstallPhase.VERIFYING || phase == InstallPhase.SWAPPING) {
              String detail = StringUtils.trim(progress.detail).toString();
              // Keeps the text after the last '/' and then after the last '\\', so a detail path
              // shrinks to its final name; an empty result selects the phase-only message.
              String stringPlus = StringUtils.substringAfterLast(detail, '/', detail);
              String replace = StringUtils.substringAfterLast(stringPlus, '\\', stringPlus);
              String stringBody = replace.length() == 0 ? service.getString(R.string.install_progress_phase, service.phaseLabel(progress.phase), progress.percent) : service.getString(R.string.install_progress_detail, service.phaseLabel(progress.phase), progress.percent, replace);
              Checks.notNull(stringBody);
              // Notifies only when the percent or the text differs from the last one shown; for
              // example, repeated 40% updates with the same name produce one notification.
              if (progress.percent != service.notifyPercent || !stringBody.equals(service.statusText)) {
                service.notifyPercent = progress.percent;
                service.statusText = stringBody;
                service.showNotification(stringBody, progress.percent, true);
              }
            }
          }
        }
        return Unit.INSTANCE;
      default:
        Snapshot scanSnapshot = (Snapshot) param;
        Checks.notNullParam(scanSnapshot, "snapshot");
        PatchesActivity activity2 = (PatchesActivity) host;
        if (!activity2.isFinishing() && !activity2.isDestroyed()) {
          activity2.updateUi(scanSnapshot.state);
        }
        return Unit.INSTANCE;
    }
  }

  @Override
  public final void onProgress(InstallState state) {
    invoke(state);
  }

  public final void emit(InstallProgress progress) {
    invoke(progress);
  }

  public final void dispatch(InstallProgress progress) {
    invoke(progress);
  }
}
