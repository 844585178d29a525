package app.prefs;

import app.install.InstallProgress;
import app.snapshot.SnapshotOutcome;
import app.ui2.CaptureItem;
import app.ui2.GameActivityTask;
import app.ui2.GameSettings;
import app.ui2.GameSupport;
import app.ui2.InstallRecord;
import app.ui2.InstallState;
import app.ui2.InstallStep;
import app.ui2.ItemListAdapter;
import app.ui2.SavePaths;

import androidx.activity.z_2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevo.recomp.CapturesActivity;
import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchInstallService;

import k.V_2;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runnable that performs one of several tasks, chosen by kind.
 */
public final class DispatchTask implements Runnable {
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
        // Each kind fixes the types of owner and argument. A mismatch throws ClassCastException.
        switch (this.kind) {
            case 0:
                // AsyncHandler is used only from SDK 28; older levels get a plain main-looper
                // Handler.
                Handler channelZero = Build.VERSION.SDK_INT >= 28 ? AsyncHandler.create(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // Post after a random delay of 5 to 6 seconds.
                int min = new Random().nextInt(Math.max(1000, 1));
                // nextInt(1000) yields 0 to 999, so the delay is 5000 to 5999 ms. For example, a
                // draw of 250 waits 5250 ms.
                long j = min + 5000;
                channelZero.postDelayed(new FolderReader((Context) this.argument, 0), j);
                return;
            case 1:
                ((g0.p_2) this.owner).b((File) this.argument, "saved");
                return;
            case 2:
                Throwable th = (Throwable) this.argument;
                String message = th.getMessage();
                // Without a message, "failed" is reported, with no file.
                if (message == null) {
                    message = "failed";
                }
                ((g0.p_2) this.owner).b(null, message);
                return;
            case 3:
                int i2 = CapturesActivity.INITIAL_VALUE;
                CapturesActivity capturesActivity = (CapturesActivity) this.owner;
                String str = (String) this.argument;
                String string = str != null
                        ? capturesActivity.getString(2131558483, str)
                        : capturesActivity.getString(2131558481);
                // 1 is Toast.LENGTH_LONG.
                Toast.makeText(capturesActivity, string, 1).show();
                return;
            case 4:
                ArrayList<CaptureItem> arrayList = (ArrayList<CaptureItem>) this.argument;
                CapturesActivity capturesActivity2 = (CapturesActivity) this.owner;
                capturesActivity2.captures = arrayList;
                TextView textView = capturesActivity2.infoText;
                // An unbound view ends the task with a NullPointerException from throw null.
                if (textView == null) {
                    h0.c.g("summary");
                    throw null;
                }
                String string2;
                if (arrayList.isEmpty()) {
                    string2 = capturesActivity2.getString(2131558478);
                } else {
                    // Summed in a long; an empty list takes the other branch and shows a separate
                    // string.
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
                    h0.c.g("clearAll");
                    throw null;
                }
                // Clear-all is enabled only when there is something to clear.
                view.setEnabled(!arrayList.isEmpty());
                ListView listView = capturesActivity2.captureList;
                if (listView == null) {
                    h0.c.g("list");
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
                            // Reads in 512-byte chunks.
                            byte[] bArr = new byte[512];
                            int i5 = 0;
                            while (true) {
                                int read = inputStream.read(bArr);
                                // read returns -1 at end of stream; 0 cannot occur with this
                                // non-empty buffer.
                                if (read <= 0) {
                                    break;
                                } else if (i5 < 2048) {
                                    int min2 = Math.min(read, 2048 - i5);
                                    sb.append(new String(bArr, 0, min2, p0.a_2.a));
                                    i5 += min2;
                                }
                            }
                        } catch (Throwable errorStreamUncaughtException) {
                            try {
                                throw errorStreamUncaughtException;
                            } catch (Throwable th2) {
                                W.j_2.h(errorStream, errorStreamUncaughtException);
                                throw th2;
                            }
                        }
                        W.j_2.h(errorStream, null);
                        return;
                    } catch (Throwable th3) {
                        // Any failure ends the task quietly, and sb keeps what was already read.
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
                try {
                    // A throw counts as failure, the same as a false return.
                    z = GameSupport.installFromFile(gameActivity, file2);
                } catch (Throwable ignored) {
                }
                if (!z) {
                    // Failure is reported on the UI thread.
                    gameActivity.runOnUiThread(new GameActivityTask(gameActivity, 3));
                }
                return;
            case 7:
                PatchImportActivity patchImportActivity = (PatchImportActivity) this.owner;
                InstallState installState = (InstallState) this.argument;
                int i7 = PatchImportActivity.INITIAL_VALUE;
                // Stamped on every update, before any early return.
                patchImportActivity.liveUpdatedAt = System.currentTimeMillis();
                SnapshotOutcome optionalFlag = installState.outcome;
                // A running install or a finished outcome marks the snapshot stale.
                if (installState.active || optionalFlag != null) {
                    patchImportActivity.snapshotStale = true;
                }
                if (optionalFlag != null) {
                    // An outcome arriving after the result is shown is not applied again.
                    if (patchImportActivity.currentStep == InstallStep.RESULT) {
                        return;
                    }
                    patchImportActivity.installPending = false;
                    patchImportActivity.logEvent("ui.resolve", new V.a_2("outcome", PatchImportActivity.outcomeName(optionalFlag)), new V.a_2("source", "snapshot"), new V.a_2("installId", patchImportActivity.currentInstallId()), new V.a_2("recordState", ""));
                    patchImportActivity.applyInstallOutcome(optionalFlag);
                    return;
                } else if (!installState.active) {
                    // Neither running nor finished: schedule another refresh.
                    patchImportActivity.scheduleLiveRefresh();
                    return;
                } else {
                    InstallProgress installProgress = installState.progress;
                    if (installProgress == null) {
                        // Active but without progress leaves the screen unchanged.
                        return;
                    }
                    patchImportActivity.installPending = true;
                    InstallStep installStep = InstallStep.INSTALL;
                    patchImportActivity.setStep(installStep);
                    int k = W.j_2.k(installProgress.percent, 0, 100);
                    ProgressBar progressBar = patchImportActivity.installProgress;
                    if (progressBar == null) {
                        h0.c.g("installProgress");
                        throw null;
                    }
                    progressBar.setIndeterminate(false);
                    ProgressBar progressBar2 = patchImportActivity.installProgress;
                    if (progressBar2 == null) {
                        h0.c.g("installProgress");
                        throw null;
                    }
                    // The bar value is ten times k. For example, k=45 sets 450.
                    progressBar2.setProgress(k * 10);
                    TextView installTextView = patchImportActivity.installText;
                    if (installTextView == null) {
                        h0.c.g("installText");
                        throw null;
                    }
                    int phaseText;
                    // Tied to the declaration order of the phase enum. Reordering its constants
                    // changes the text shown, and an ordinal past 8 throws.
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
                            throw new O.c();
                    }
                    String string3 = patchImportActivity.getString(phaseText);
                    h0.c.d(string3, "getString(...)");
                    installTextView.setText(patchImportActivity.getString(2131558683, string3, Integer.valueOf(k)));
                    // Show only the last path segment, for '/' and '\' separators.
                    String trim = p0.g.u0(installProgress.detail).toString();
                    String afterSlash = p0.g.p0(trim, '/', trim);
                    String replaceAll = p0.g.p0(afterSlash, '\\', afterSlash);
                    TextView textView2 = patchImportActivity.installFile;
                    if (textView2 == null) {
                        h0.c.g("installFile");
                        throw null;
                    }
                    textView2.setText(replaceAll);
                    View view2 = patchImportActivity.installFile;
                    if (view2 == null) {
                        h0.c.g("installFile");
                        throw null;
                    }
                    // 8 is View.GONE and 0 is View.VISIBLE, so an empty name hides the line.
                    view2.setVisibility(replaceAll.length() == 0 ? 8 : 0);
                    patchImportActivity.pendingSnapshot = installProgress.phase;
                    patchImportActivity.lastErrorCode = k;
                    patchImportActivity.pendingPath = replaceAll;
                    // Logging and the re-read happen only when phase or percent changes. The same
                    // phase at 45 twice logs once.
                    if (!h0.c.a(installProgress.phase.name() + ':' + k, patchImportActivity.lastStatus)) {
                        patchImportActivity.lastStatus = installProgress.phase.name() + ':' + k;
                        long currentTimeMillis = System.currentTimeMillis();
                        // Re-read the live progress file at most once per second.
                        if (currentTimeMillis - patchImportActivity.resultShownAt < 1000) {
                        } else {
                            patchImportActivity.resultShownAt = currentTimeMillis;
                            Object cachedGameFolder;
                            try {
                                // The cached folder is used when set. Otherwise it is derived from
                                // the configured game directory.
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
                                                // A directory with no parent falls back to the
                                                // parent of the saves directory.
                                                cachedGameFolder = SavePaths.getSavesDir(patchImportActivity, settings).getParentFile();
                                            }
                                        } else {
                                            cachedGameFolder = null;
                                        }
                                    }
                                }
                            } catch (Throwable th3) {
                                cachedGameFolder = new V.b_2(th3);
                            }
                            // A failure while resolving leaves no game folder.
                            File gameFolder = (File) (cachedGameFolder instanceof V.b_2 ? null : cachedGameFolder);

                            InstallRecord r = GameSupport.readInstallProgress(gameFolder != null ? new File(gameFolder, "patch-install-live.properties") : file);
                            long j2 = patchImportActivity.startedAt;
                            // A record older than this install's start is ignored.
                            boolean noBaselineFallback = j2 > 0 && r.timestamp < j2;
                            // -1 marks the values unknown, which leaves them out of the log below.
                            patchImportActivity.lastSize = noBaselineFallback ? -1 : r.durationMillis;
                            patchImportActivity.lastTimestamp = noBaselineFallback ? -1 : r.sizeBytes;
                            if (!noBaselineFallback && r.installId.length() > 0) {
                                patchImportActivity.cachedInstallId = r.installId;
                            }
                        }
                        long j4 = patchImportActivity.lastSize;
                        long j5 = patchImportActivity.lastTimestamp;
                        ArrayList fields = W.l_2.N(new V.a_2("percent", String.valueOf(k)), new V.a_2("phase", installProgress.phase.name()), new V.a_2("file", replaceAll));
                        // processed and total are logged only when both are known.
                        if (j4 >= 0 && j5 >= 0) {
                            fields.add(new V.a_2("processed", String.valueOf(j4)));
                            fields.add(new V.a_2("total", String.valueOf(j5)));
                        }
                        V.a_2[] pairArr = (V.a_2[]) fields.toArray(new V.a_2[0]);
                        patchImportActivity.logEvent("ui.progress", Arrays.copyOf(pairArr, pairArr.length));
                        return;
                    } else {
                        return;
                    }
                }
            case 8:
                InstallState installState2 = (InstallState) this.argument;
                PatchInstallService patchInstallService = (PatchInstallService) this.owner;
                // Each listener runs even if an earlier one throws. Iteration covers a snapshot,
                // so listeners can be added or removed meanwhile.
                for (g0.l_2 listener : (CopyOnWriteArrayList<g0.l_2>) patchInstallService.listeners) {
                    try {
                        listener.c(installState2);
                    } catch (Throwable ignored) {
                    }
                }
                return;
            case 9:
                f.j_2 host = (f.j_2) this.owner;
                z_2 owner = (z_2) this.argument;
                int i11 = androidx.activity.n_2.s_3;
                host.a.a(new androidx.activity.h_2(owner, host));
                return;
            case 10:
                Runnable runnable = (Runnable) this.argument;
                f.n_2 wrapper = (f.n_2) this.owner;
                try {
                    runnable.run();
                } finally {
                    // Runs even when the runnable throws; the exception still propagates
                    // afterwards.
                    wrapper.a();
                }
                return;
            default:
                ((V_2) this.owner).b((Typeface) this.argument);
                return;
        }
    }
}
