/*
 * Runs one of five background tasks, picked by kind, on a context and three untyped arguments.
 * Kind 0 builds a diagnostics zip and hands the result to UiCallbackRunnable on the main handler;
 * kind 1 downloads a driver and hands the result to the UI thread; kind 2 stops an active capture;
 * kind 3 runs a full patch install inside PatchInstallService; every other kind reports a finished
 * patch operation in PatchesActivity. first, second and third are cast per kind, so callers must
 * pass the types the chosen branch expects.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import app.archive.ArchiveException;
import app.archive.ArchiveSource;
import app.archive.PatchException;
import app.archive.PatchPlan;
import androidx.appcompat.app.AlertDialog;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.install.BackupAction;
import app.install.Failed;
import app.install.FailureKind;
import app.install.InstallPhase;
import app.install.InstallProgress;
import app.install.InstallSelection;
import app.install.PatchInstaller;
import app.util.Checks;
import app.loader.NoBranchException;
import app.install.InstallResult;
import kotlin.collections.CollectionsKt;

import com.teltevo.recomp.DriverActivity;
import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.PatchInstallService;
import com.teltevo.recomp.PatchesActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PatchTaskRunnable implements Runnable {
    public final int kind;
    public final Context context;
    /**
     * Untyped arguments; each case casts them to its own types, and a mismatch fails with
     * ClassCastException at run time.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public PatchTaskRunnable(Context context, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.context = context;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // The task to run is chosen by the kind passed to the constructor.
        switch (this.kind) {
            case 0:
                Context appContext2 = this.context;
                String destination = (String) this.first;
                AtomicBoolean atomicBoolean = Diagnostics.running;
                Diagnostics diagnostics = Diagnostics.INSTANCE;
                InstallDone exportResult;
                try {
                    // On success the running flag is cleared here; the failure path clears it in
                    // its own finally.
                    exportResult = diagnostics.createZip(appContext2, destination);
                    atomicBoolean.set(false);
                } catch (Throwable th) {
                    try {
                        Log.e("PES17.Diagnostics", "export failed", th);
                        // The finally makes sure Diagnostics.running is reset even if building the
                        // error message throws.
                        exportResult = new InstallDone(null, 0L, Diagnostics.describeWriteError(appContext2, th));
                    } finally {
                        atomicBoolean.set(false);
                    }
                }
                Function1 resultCallback = (Function1) this.third;
                Activity activity2 = (Activity) this.second;
                UiCallbackRunnable deliver = new UiCallbackRunnable(activity2, exportResult, resultCallback, 0);
                Handler getValue = (Handler) Diagnostics.mainHandler.getValue();
                // Without a main handler the result is delivered on the current thread instead of
                // being posted.
                if (getValue == null) {
                    deliver.run();
                    return;
                } else {
                    getValue.post(deliver);
                    return;
                }
            case 1:
                int i2 = DriverActivity.UNSET_INDEX;
                DriverDownloader catalog = DriverDownloader.INSTANCE;
                DriverActivity driverActivity = (DriverActivity) this.context;
                DriverImporter store = driverActivity.driverStore;
                // A missing store is reported through Checks.throwUninitialized; the throw null
                // after it only ends the branch.
                if (store == null) {
                    Checks.throwUninitialized("store");
                    throw null;
                }
                // The result goes to UiCallbackRunnable kind 1, which accepts only Done or Failed
                // results.
                Object driverResult = catalog.downloadDriver(driverActivity, (String) this.first, store, (RecommendedMode) this.second);
                Button button = (Button) this.third;
                driverActivity.runOnUiThread(new UiCallbackRunnable(button, driverResult, driverActivity, 1));
                return;
            case 2:
                GameActivity gameActivity = (GameActivity) this.context;
                String videoName = (String) this.first;
                Intent data2 = (Intent) this.second;
                Transform tCallback = (Transform) this.third;
                int i3 = GameActivity.NO_FLAGS;
                // Nothing happens unless a recording is in progress.
                if (gameActivity.getHudController().recording) {
                    TextView textView = gameActivity.captureButton;
                    if (textView == null) {
                        Checks.throwUninitialized("captureButton");
                        throw null;
                    }
                    textView.setText(gameActivity.getString(2131558469));
                    CaptureSession hudController = gameActivity.getHudController();
                    SurfaceView surfaceView = gameActivity.surfaceView;
                    if (surfaceView == null) {
                        Checks.throwUninitialized("surfaceView");
                        throw null;
                    }
                    String stringExtra = data2.getStringExtra("note");
                    // A missing note extra becomes an empty string, so stopCapture never receives
                    // null.
                    if (stringExtra == null) {
                        stringExtra = "";
                    }
                    hudController.stopCapture(surfaceView, videoName, stringExtra, new CaptureLogger(gameActivity, tCallback));
                    return;
                }
                return;
            case 3:
                PatchInstallService service = (PatchInstallService) this.context;
                PatchSourceSpec source = (PatchSourceSpec) this.first;
                InstallSelection selection = (InstallSelection) this.second;
                BackupMode policy = (BackupMode) this.third;
                File liveDir = service.liveDir;
                // Old live-status files, including a temporary copy, are removed before a new run;
                // each delete has its own catch so a failure on one does not skip the other.
                if (liveDir != null) {
                    try {
                        new File(liveDir, "patch-install-live.properties").delete();
                    } catch (Throwable th2) {
                    }
                    try {
                        new File(liveDir, "patch-install-live.properties.tmp").delete();
                    } catch (Throwable th3) {
                    }
                }
                InstallPhase installPhase = InstallPhase.PREPARING;
                // The PREPARING phase is written before any check, so a reader sees a fresh status
                // even if the install fails at once.
                service.writeLiveStatus(installPhase, 0, "", 0L, 0L);
                try {
                    InstallResult outcome;
                    ArchiveSource openArchive = null;
                    try {
                        // A running game is reported as a GAME_RUNNING failure and nothing is
                        // opened or installed.
                        if (SaveBackups.isGameRunning(service)) {
                            outcome = new Failed(FailureKind.GAME_RUNNING, service.getString(2131558755), true);
                        } else {
                            File installDir = service.liveDir;
                            // Install folder lookup order: the service's liveDir, then
                            // GameSupport.cachedGameFolder, then the saved game root. A root is
                            // used only if it is a directory holding default.xex, and its parent
                            // becomes the folder; for a root of /a/b that gives /a. If the root
                            // has no parent, the parent of the saves folder is used.
                            if (installDir == null) {
                                installDir = GameSupport.cachedGameFolder;
                                if (installDir == null) {
                                    GameSettings gameSettings = new GameSettings(service);
                                    String gameRoot = gameSettings.getGameRoot();
                                    if (gameRoot.length() != 0) {
                                        File root = new File(gameRoot);
                                        if (root.isDirectory() && new File(root, "default.xex").isFile()) {
                                            File resolved = root.getParentFile();
                                            if (resolved == null) {
                                                resolved = SaveBackups.getSavesDir(service, gameSettings).getParentFile();
                                            }
                                            installDir = resolved;
                                        }
                                    }
                                }
                                if (installDir == null) {
                                    // This return runs inside both try blocks, so the archive
                                    // finally (openArchive still null) and the workingFlag finally
                                    // still run, and the outer service.finish call is skipped.
                                    service.finish(new Failed(FailureKind.NO_GAME_FOLDER, "choose a game folder first", true));
                                    return;
                                }
                            }
                            openArchive = source.open(service);
                            InstallProgress installProgress = new InstallProgress(InstallPhase.SCANNING, 0, source.displayName, 0L, 0L, 24);
                            service.onProgress(installProgress);
                            service.publish(new InstallState(installProgress, null, true));
                            // The scan gets the archive and the size already installed for this
                            // selection; the selection is then narrowed to what the resulting plan
                            // contains.
                            PatchPlan scanPatch = GameSupport.scanPatch(openArchive, GameSupport.installedSize(selection, service));
                            service.recordPlan(scanPatch);
                            InstallSelection selection2 = selection.forPlan(scanPatch);
                            EventLog eventLog = EventLog.INSTANCE;
                            String str = service.installId;
                            // A null installId is logged as an empty string.
                            String str2 = str == null ? "" : str;
                            Pair pair = new Pair("id", str2);
                            // Slots are joined with commas, no prefix or suffix, and a limit of
                            // -1, so the list is never cut to the truncation text.
                            String joinToString = CollectionsKt.joinToString(selection2.selectedSlots(), ",", "", "", -1, "...",
                                new Transform(9));
                            Pair pair2 = new Pair("slots", joinToString);
                            String policy2 = policy.name();
                            Pair pair3 = new Pair("policy", policy2);
                            String name = scanPatch.sourceKind.name();
                            Pair pair4 = new Pair("sourceKind", name);
                            String planBytes = String.valueOf(scanPatch.stagingBytes);
                            eventLog.log(service, "install.start", new Pair[]{pair, pair2, pair3, pair4, new Pair("planBytes", planBytes)});
                            // If the narrowed selection holds nothing, no installer is created.
                            if (!selection2.any()) {
                                outcome = new Failed(FailureKind.NOTHING_SELECTED, "nothing selected is present in this source", true);
                            } else {
                                service.installedItems = selection2.selectedSlots();
                                // Status is reset to PREPARING once the selected slots are stored,
                                // before the installer starts.
                                service.writeLiveStatus(installPhase, 0, "", 0L, 0L);
                                PatchInstaller patchInstaller = new PatchInstaller(installDir);
                                // BackupMode ordinals 0, 1 and 2 map to KEEP, FREE_OLD and NONE;
                                // any other ordinal throws NoBranchException, which the catch
                                // below turns into a Failed outcome.
                                int ordinal = policy.ordinal();
                                BackupAction action;
                                if (ordinal == 0) {
                                    action = BackupAction.KEEP;
                                } else if (ordinal == 1) {
                                    action = BackupAction.FREE_OLD;
                                } else if (ordinal == 2) {
                                    action = BackupAction.NONE;
                                } else {
                                    throw new NoBranchException();
                                }
                                outcome = patchInstaller.install(openArchive, scanPatch, selection2, action, new StartupTask(service, 1), new ActionHandler(service, 2), service.installId);
                            }
                        }
                    } catch (Throwable th5) {
                        // Problems with the patch source are reported as such, anything else as an I/O failure.
                        FailureKind failureKind = th5 instanceof PatchException || th5 instanceof ArchiveException
                            ? FailureKind.SOURCE
                            : FailureKind.IO;
                        String message = th5.getMessage();
                        // When the throwable has no message, its toString is used so the failure
                        // text is never null.
                        outcome = new Failed(failureKind, message == null ? th5.toString() : message, true);
                    } finally {
                        // The archive is closed on every path once opened; errors from close are
                        // dropped so they cannot replace the outcome.
                        if (openArchive != null) {
                            try {
                                openArchive.close();
                            } catch (Throwable th8) {
                            }
                        }
                    }
                    service.finish(outcome);
                } finally {
                    // workingFlag is cleared even if service.finish throws.
                    service.workingFlag = false;
                }
                return;
            default:
                PatchesActivity patchesActivity = (PatchesActivity) this.context;
                // Cleared first so the activity no longer counts an operation as running, whether
                // or not any UI follows.
                patchesActivity.patchRunning = false;
                boolean finishing = patchesActivity.isFinishing();
                AlertDialog spinner = (AlertDialog) this.third;
                if (!finishing && !patchesActivity.isDestroyed()) {
                    try {
                        // Dismiss errors are ignored so the result is still reported.
                        spinner.dismiss();
                    } catch (Throwable th12) {
                    }
                    OperationResult result = (OperationResult) this.first;
                    app.ui2.FailureKind failure = result.failure;
                    // A null failure means success, and the callback passed as second is invoked.
                    if (failure == null) {
                        ((Function0) this.second).invoke();
                        return;
                    }
                    String errorText;
                    // Four failure kinds have their own messages; any other kind formats the
                    // detail text into a generic message, using a default string when detail is
                    // null.
                    switch (StatusSwitchMap.$SwitchMap$app$ui2$FailureKind[failure.ordinal()]) {
                        case 1:
                            errorText = patchesActivity.getString(2131558755);
                            break;
                        case 2:
                            errorText = patchesActivity.getString(2131558650);
                            break;
                        case 3:
                            errorText = patchesActivity.getString(2131558769);
                            break;
                        case 4:
                            errorText = patchesActivity.getString(2131558760);
                            break;
                        default:
                            String str4 = result.detail;
                            if (str4 == null) {
                                str4 = patchesActivity.getString(2131558944);
                            }
                            errorText = patchesActivity.getString(2131558691, str4);
                            break;
                    }
                    patchesActivity.showError(errorText);
                    return;
                }
                // On a finishing or destroyed activity only the spinner is dismissed and no result
                // is shown.
                try {
                    spinner.dismiss();
                } catch (Throwable th13) {
                }
                return;
        }
    }
}
