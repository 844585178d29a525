/*
 * Runs one of eight callbacks picked by the integer kind, casting owner and argument to whatever
 * that kind expects, so a wrong pairing fails with ClassCastException only when run is called.
 * Kinds 1 and 2 report a saved file or an error message to a two-argument callback; 3 and 4 update
 * the captures screen; 5 drains a process's error output into a builder. Kind 6 shares a folder
 * and queues a UI task when that fails; 7 applies an install-state snapshot to the patch import
 * screen, including throttled reads of a live progress file; 8 hands a state to every listener of
 * the install service. Any other kind does nothing.
 */
package app.prefs;

import app.install.InstallProgress;
import app.install.InstallResult;
import app.ui2.CaptureItem;
import app.ui2.GameActivityTask;
import app.ui2.GameSettings;
import app.ui2.GameSupport;
import app.ui2.InstallRecord;
import app.ui2.InstallState;
import app.ui2.InstallStep;
import app.ui2.ItemListAdapter;
import app.ui2.SaveBackups;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevo.recomp.CapturesActivity;
import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchInstallService;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runnable that performs one of several tasks, chosen by kind.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run; values outside 1 to 8 match no case, so run returns without doing
     * anything.
     */
    public final int kind;
    public final Object owner;
    public final Object argument;

    public DispatchTask(Object owner, int kind, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        File file = null;
        switch (this.kind) {
            // Owner is a Function2 taking a file and a status string; success passes the file with
            // "saved".
            case 1:
                ((Function2) this.owner).invoke((File) this.argument, "saved");
                return;
            case 2:
                // Failure passes a null file plus the throwable's message, or "failed" when the
                // message is null.
                Throwable th = (Throwable) this.argument;
                String message = th.getMessage();
                if (message == null) {
                    message = "failed";
                }
                ((Function2) this.owner).invoke(null, message);
                return;
            case 3:
                int i2 = CapturesActivity.INITIAL_VALUE;
                CapturesActivity capturesActivity = (CapturesActivity) this.owner;
                String str = (String) this.argument;
                // A non-null argument is formatted into one string resource; null picks a plain
                // string resource with no arguments. The toast uses duration 1, Toast.LENGTH_LONG.
                String string = str != null
                        ? capturesActivity.getString(2131558483, str)
                        : capturesActivity.getString(2131558481);
                Toast.makeText(capturesActivity, string, 1).show();
                return;
            case 4:
                ArrayList<CaptureItem> arrayList = (ArrayList<CaptureItem>) this.argument;
                CapturesActivity capturesActivity2 = (CapturesActivity) this.owner;
                // The list is stored on the activity first, then the summary, the clear-all button
                // and the list adapter are refreshed from it.
                capturesActivity2.captures = arrayList;
                TextView textView = capturesActivity2.infoText;
                // A null view field throws Kotlin's uninitialized-property exception named after
                // the property; the throw null after it is never reached because that call always
                // throws.
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("summary");
                    throw null;
                }
                String string2;
                // An empty list shows a no-argument string; otherwise the count and the summed
                // sizes go into a format string, e.g. sizes 1000 and 24 pass count 2 and 1024
                // bytes to formatByteSize.
                if (arrayList.isEmpty()) {
                    string2 = capturesActivity2.getString(2131558478);
                } else {
                    long totalSize = 0L;
                    for (CaptureItem item : arrayList) {
                        totalSize += item.size;
                    }
                    string2 = capturesActivity2.getString(2131558484,
                            Integer.valueOf(arrayList.size()),
                            GameSupport.formatByteSize(totalSize));
                }
                textView.setText(string2);
                View view = capturesActivity2.clearAllButton;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("clearAll");
                    throw null;
                }
                // Clear-all is enabled only while at least one capture exists.
                view.setEnabled(!arrayList.isEmpty());
                ListView listView = capturesActivity2.captureList;
                if (listView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("list");
                    throw null;
                }
                listView.setAdapter(new ItemListAdapter(capturesActivity2, 0));
                return;
            case 5:
                // Collects at most 2048 bytes of the process's error output; failures are ignored.
                Process process = (Process) this.owner;
                StringBuilder sb = (StringBuilder) this.argument;
                try {
                    InputStream errorStream = process.getErrorStream();
                    try {
                        InputStream inputStream = errorStream;
                        try {
                            // Reads 512-byte chunks until read returns 0 or -1. Once 2048 bytes
                            // are kept, later chunks are still read but dropped, so the stream is
                            // drained to its end. Example: reads of 512, 512, 512, 300 and 512
                            // keep 512+512+512+300 = 1836 bytes, then min(512, 212) = 212 of the
                            // last, reaching 2048.
                            byte[] bArr = new byte[512];
                            int i5 = 0;
                            while (true) {
                                int read = inputStream.read(bArr);
                                if (read <= 0) {
                                    break;
                                } else if (i5 < 2048) {
                                    int min2 = Math.min(read, 2048 - i5);
                                    sb.append(new String(bArr, 0, min2, Charsets.UTF_8));
                                    i5 += min2;
                                }
                            }
                        } catch (Throwable errorStreamUncaughtException) {
                            // A read failure closes the stream with that exception as the cause
                            // and rethrows it; the outer catches then swallow it, so kind 5 never
                            // throws.
                            try {
                                throw errorStreamUncaughtException;
                            } catch (Throwable th2) {
                                CloseableKt.closeFinally(errorStream, errorStreamUncaughtException);
                                throw th2;
                            }
                        }
                        // On a normal end of stream, closeFinally closes the error stream with no
                        // cause.
                        CloseableKt.closeFinally(errorStream, null);
                        return;
                    } catch (Throwable th3) {
                        return;
                    }
                } catch (Throwable errorStreamUncaughtException2) {
                    return;
                }
            case 6:
                GameActivity gameActivity = (GameActivity) this.owner;
                File file2 = (File) this.argument;
                int i6 = GameActivity.NO_FLAGS;
                boolean z = false;
                // A false return and a thrown exception are handled alike: either way
                // GameActivityTask kind 3 is queued on the UI thread.
                try {
                    z = GameSupport.shareFolder(gameActivity, file2);
                } catch (Throwable ignored) {
                }
                if (!z) {
                    gameActivity.runOnUiThread(new GameActivityTask(gameActivity, 3));
                }
                return;
            case 7:
                PatchImportActivity patchImportActivity = (PatchImportActivity) this.owner;
                InstallState installState = (InstallState) this.argument;
                int i7 = PatchImportActivity.INITIAL_VALUE;
                // Every snapshot stamps liveUpdatedAt, including the ones that return early below.
                patchImportActivity.liveUpdatedAt = System.currentTimeMillis();
                InstallResult optionalFlag = installState.outcome;
                // A running install or a finished outcome counts as progress seen, which ends the start wait.
                if (installState.active || optionalFlag != null) {
                    patchImportActivity.progressSeen = true;
                }
                // An outcome takes priority over progress. It is ignored once the screen is
                // already on the result step, so a repeated final snapshot is not applied twice.
                if (optionalFlag != null) {
                    if (patchImportActivity.currentStep == InstallStep.RESULT) {
                        return;
                    }
                    patchImportActivity.installPending = false;
                    // Logged with source "snapshot" and an empty recordState before the outcome is
                    // applied.
                    patchImportActivity.logEvent("ui.resolve", new Pair("outcome", PatchImportActivity.outcomeName(optionalFlag)), new Pair("source", "snapshot"), new Pair("installId", patchImportActivity.currentInstallId()), new Pair("recordState", ""));
                    patchImportActivity.applyInstallOutcome(optionalFlag);
                    return;
                } else if (!installState.active) {
                    patchImportActivity.scheduleLiveRefresh();
                    return;
                } else {
                    InstallProgress installProgress = installState.progress;
                    // Active but with no progress object yet: nothing is updated.
                    if (installProgress == null) {
                        return;
                    }
                    // Marks the install as pending and moves the screen to the install step before
                    // drawing progress.
                    patchImportActivity.installPending = true;
                    InstallStep installStep = InstallStep.INSTALL;
                    patchImportActivity.setStep(installStep);
                    // Percent is clamped to 0..100 and the bar is set to ten times that, e.g. 137
                    // becomes 100 and sets 1000, while -5 sets 0.
                    int k = RangesKt.coerceIn(installProgress.percent, 0, 100);
                    ProgressBar progressBar = patchImportActivity.installProgress;
                    if (progressBar == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("installProgress");
                        throw null;
                    }
                    progressBar.setIndeterminate(false);
                    ProgressBar progressBar2 = patchImportActivity.installProgress;
                    if (progressBar2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("installProgress");
                        throw null;
                    }
                    progressBar2.setProgress(k * 10);
                    TextView installTextView = patchImportActivity.installText;
                    if (installTextView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("installText");
                        throw null;
                    }
                    int phaseText;
                    // Maps the phase ordinal 0 to 8 to a string resource; any other ordinal throws
                    // NoWhenBranchMatchedException. Because the mapping goes by ordinal,
                    // reordering the phase enum changes which text each phase shows.
                    switch (installProgress.phase.ordinal()) {
                        case 0:
                            phaseText = 2131558724;
                            break;
                        case 1:
                            phaseText = 2131558725;
                            break;
                        case 2:
                            phaseText = 2131558726;
                            break;
                        case 3:
                            phaseText = 2131558728;
                            break;
                        case 4:
                            phaseText = 2131558727;
                            break;
                        case 5:
                            phaseText = 2131558723;
                            break;
                        case 6:
                            phaseText = 2131558719;
                            break;
                        case 7:
                            phaseText = 2131558685;
                            break;
                        case 8:
                            phaseText = 2131558690;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                    String string3 = patchImportActivity.getString(phaseText);
                    Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                    // The status line formats the phase text together with the clamped percent.
                    installTextView.setText(patchImportActivity.getString(2131558683, string3, Integer.valueOf(k)));
                    // Show only the last path segment, for '/' and '\' separators.
                    String trim = StringsKt.trim((CharSequence) installProgress.detail).toString();
                    // Example: "  a/b\c.bin " trims to "a/b\c.bin", becomes "b\c.bin" after the
                    // last '/', then "c.bin" after the last '\'. A string with no separator stays
                    // whole.
                    String afterSlash = StringsKt.substringAfterLast(trim, '/', trim);
                    String replaceAll = StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
                    TextView textView2 = patchImportActivity.installFile;
                    if (textView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("installFile");
                        throw null;
                    }
                    textView2.setText(replaceAll);
                    View view2 = patchImportActivity.installFile;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("installFile");
                        throw null;
                    }
                    // The file line is GONE (8) when the name is empty and VISIBLE (0) otherwise.
                    view2.setVisibility(replaceAll.length() == 0 ? 8 : 0);
                    // Stores the phase, the clamped percent (in lastErrorCode) and the shown file
                    // name on the activity.
                    patchImportActivity.pendingSnapshot = installProgress.phase;
                    patchImportActivity.lastErrorCode = k;
                    patchImportActivity.pendingPath = replaceAll;
                    // Logging and the file read happen only when the "PHASE:percent" key differs
                    // from lastStatus, so the same phase at the same percent twice logs once.
                    if (!Intrinsics.areEqual(installProgress.phase.name() + ':' + k, patchImportActivity.lastStatus)) {
                        patchImportActivity.lastStatus = installProgress.phase.name() + ':' + k;
                        long currentTimeMillis = System.currentTimeMillis();
                        // Re-read the live progress file at most once per second.
                        if (currentTimeMillis - patchImportActivity.resultShownAt < 1000) {
                        } else {
                            // resultShownAt holds the time of the last file read and drives the
                            // one-second throttle.
                            patchImportActivity.resultShownAt = currentTimeMillis;
                            Object cachedGameFolder;
                            try {
                                // Uses the cached game folder when set. Otherwise the configured
                                // directory must be non-empty, exist as a directory and contain
                                // default.xex; the folder is then its parent, or the parent of the
                                // saves directory when it has none. The derived folder is not
                                // written back to the cache here.
                                cachedGameFolder = GameSupport.cachedGameFolder;
                                if (cachedGameFolder == null) {
                                    GameSettings settings = new GameSettings(patchImportActivity);
                                    String mGameDirectory = settings.getGameDirectory();
                                    if (mGameDirectory.length() == 0) {
                                        cachedGameFolder = null;
                                    } else {
                                        File file3 = new File(mGameDirectory);
                                        if (!file3.isDirectory()) {
                                            cachedGameFolder = null;
                                        } else if (new File(file3, "default.xex").isFile()) {
                                            cachedGameFolder = file3.getParentFile();
                                            if (cachedGameFolder == null) {
                                                cachedGameFolder = SaveBackups.getSavesDir(patchImportActivity, settings).getParentFile();
                                            }
                                        } else {
                                            cachedGameFolder = null;
                                        }
                                    }
                                }
                            } catch (Throwable th3) {
                                // Any throw while deriving the folder becomes a Result failure,
                                // which the next line turns into no folder.
                                cachedGameFolder = ResultKt.createFailure(th3);
                            }
                            File gameFolder = (File) (cachedGameFolder instanceof Result.Failure ? null : cachedGameFolder);

                            // Reads the live progress record from patch-install-live.properties in
                            // the game folder.
                            InstallRecord r = GameSupport.readInstallProgress(gameFolder != null ? new File(gameFolder, "patch-install-live.properties") : file);
                            long j2 = patchImportActivity.startedAt;
                            // A record older than this install's start is ignored.
                            boolean noBaselineFallback = j2 > 0 && r.timestamp < j2;
                            // A stale record stores -1 in both fields, which keeps processed and
                            // total out of the log below. When startedAt is 0 or less, every
                            // record counts as fresh.
                            patchImportActivity.lastSize = noBaselineFallback ? -1 : r.durationMillis;
                            patchImportActivity.lastTimestamp = noBaselineFallback ? -1 : r.sizeBytes;
                            // The install id is adopted only from a fresh record with a non-empty
                            // id.
                            if (!noBaselineFallback && r.installId.length() > 0) {
                                patchImportActivity.cachedInstallId = r.installId;
                            }
                        }
                        // Uses the last stored values even when the throttle skipped the file read
                        // on this call.
                        long j4 = patchImportActivity.lastSize;
                        long j5 = patchImportActivity.lastTimestamp;
                        ArrayList fields = CollectionsKt.arrayListOf(new Pair("percent", String.valueOf(k)), new Pair("phase", installProgress.phase.name()), new Pair("file", replaceAll));
                        // processed and total are added only when both stored values are
                        // non-negative.
                        if (j4 >= 0 && j5 >= 0) {
                            fields.add(new Pair("processed", String.valueOf(j4)));
                            fields.add(new Pair("total", String.valueOf(j5)));
                        }
                        Pair[] pairArr = (Pair[]) fields.toArray(new Pair[0]);
                        patchImportActivity.logEvent("ui.progress", Arrays.copyOf(pairArr, pairArr.length));
                        return;
                    } else {
                        return;
                    }
                }
            case 8:
                InstallState installState2 = (InstallState) this.argument;
                PatchInstallService patchInstallService = (PatchInstallService) this.owner;
                // Listeners are called in turn; an exception from one is swallowed so the rest
                // still receive the state.
                for (app.ui2.PatchBinder.StateListener listener : patchInstallService.listeners) {
                    try {
                        listener.onProgress(installState2);
                    } catch (Throwable ignored) {
                    }
                }
                return;
        }
    }
}
