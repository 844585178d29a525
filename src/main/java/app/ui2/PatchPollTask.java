/*
 * A Runnable for PatchImportActivity that runs one of three checks chosen by kind. Every kind
 * first returns if the activity is finishing or destroyed, and kinds 0 and 1 also return unless
 * the current step is INSTALL. Kind 1 reposts itself to activity.timerHandler every five seconds
 * until it hands off to startInstallFromPath or one of its guards stops it. Along the way it reads
 * and writes timestamps kept on the activity.
 */
package app.ui2;

import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchInstallService;

import java.io.File;

import kotlin.Pair;

public final class PatchPollTask implements Runnable {
    public final int kind;
    public final PatchImportActivity activity;

    public PatchPollTask(PatchImportActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: { // bind to a running install, otherwise resolve
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (activity.currentStep != InstallStep.INSTALL) return;
                // Binds once: serviceBound stops a second bind request while the service is
                // running.
                if (PatchInstallService.running) {
                    if (!activity.serviceBound) activity.bindInstallService();
                } else {
                    activity.scheduleLiveRefresh();
                }
                return;
            }
            case 1: { // periodic check: stall logging while running, otherwise fall back to the progress files
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (activity.currentStep != InstallStep.INSTALL) return;
                long now = System.currentTimeMillis();
                if (PatchInstallService.running) {
                    // Logs a stall only when no live update has arrived for 30 s and the last
                    // stall log was at least 30 s ago. scanStartedAt holds the time of that last
                    // log, so during constant silence an event is logged about every 30 s, aligned
                    // to the 5 s poll.
                    if (now - activity.liveUpdatedAt >= 30_000L && (now - activity.scanStartedAt) >= 30_000L) {
                        activity.scanStartedAt = now;
                        // Phase and percent are filled from pendingSnapshot's name and
                        // lastErrorCode's text, and each becomes an empty string when absent.
                        String phaseName = activity.pendingSnapshot != null ? activity.pendingSnapshot.name() : "";
                        if (phaseName == null) phaseName = "";
                        String pct = activity.lastErrorCode != null ? activity.lastErrorCode.toString() : "";
                        if (pct == null) pct = "";
                        activity.logEvent("ui.stalled", new Pair[]{
                                new Pair("phase", phaseName),
                                new Pair("percent", pct),
                                new Pair("file", activity.pendingPath),
                                new Pair("silentMs", String.valueOf(now - activity.liveUpdatedAt))});
                    }
                } else if (!activity.resolveInFlight) {
                    File patchDir = activity.gameRootOrNull();
                    // With no game root a null file is passed in, and the returned record's fields
                    // are then read without a null check.
                    InstallRecord live = GameSupport.readInstallProgress(patchDir != null ? new File(patchDir, "patch-install-live.properties") : null);
                    // Drops progress written before this attempt started. With startedAt 1000 and
                    // a live timestamp of 900, trustLive is false. When startedAt is 0 or less,
                    // every record is trusted.
                    boolean trustLive = activity.startedAt <= 0L || live.timestamp >= activity.startedAt;
                    if (trustLive && live.timestamp > activity.liveUpdatedAt) activity.liveUpdatedAt = live.timestamp;
                    if (trustLive && live.installId.length() > 0) activity.cachedInstallId = live.installId;
                    // The wait ends on any one of three signals: a trusted success record at least
                    // 10 s old, no live update for 15 s, or a result file modified at or after
                    // startedAt. For example, now 40000 and liveUpdatedAt 20000 give a gap of
                    // 20000 ms, so live_stale is true.
                    boolean live_done = live.success && trustLive && live.timestamp > 0L && (now - live.timestamp) >= 10_000L;
                    boolean live_stale = (now - activity.liveUpdatedAt) >= 15_000L;
                    long doneFileModified = patchDir != null ? new File(patchDir, "patch-install-result.properties").lastModified() : 0L;
                    boolean done_recent = doneFileModified > 0L && (activity.startedAt <= 0L || doneFileModified >= activity.startedAt);
                    if (live_done || live_stale || done_recent) {
                        // A nonzero installStartedAt means the release-and-rebind has already been
                        // done, so later handoffs skip it.
                        if (activity.installStartedAt == 0L) {
                            activity.installStartedAt = now;
                            activity.releaseService(true);
                            activity.bindRequestedAt = 0L;
                            activity.bindInstallService();
                        }
                        // Uses the file named by a trusted live record, and falls back to
                        // pendingPath otherwise.
                        String candidate = (trustLive && live.file.length() > 0) ? live.file : activity.pendingPath;
                        activity.startInstallFromPath(candidate);
                        // Returning here ends polling because no new post is made.
                        return;
                    }
                }
                // Reached while the service runs, while a resolve is in flight, or when no end
                // signal has been seen.
                activity.timerHandler.postDelayed(this, 5_000L);
                return;
            }
            default: { // log how long the start took, then resolve
                if (activity.isFinishing() || activity.isDestroyed()) return;
                long now = System.currentTimeMillis();
                // Elapsed time is counted from startedAt, then from bindRequestedAt, and otherwise
                // from now, which gives 0. Math.max below keeps the logged value from going
                // negative.
                long startTime = activity.startedAt > 0L ? activity.startedAt
                        : (activity.bindRequestedAt > 0L ? activity.bindRequestedAt : now);
                // Counts as started if the service reports running or a bind has already delivered
                // the service.
                boolean running = PatchInstallService.running || activity.installService != null;
                // The flag is set before logging, so start_wait is logged at most once until
                // cancelRequested is cleared elsewhere.
                if (!activity.cancelRequested) {
                    activity.cancelRequested = true;
                    activity.logEvent("ui.start_wait", new Pair[]{
                            new Pair("elapsed", String.valueOf(Math.max(now - startTime, 0L))),
                            new Pair("result", running ? "started" : "timeout"),
                            new Pair("runningNow", String.valueOf(PatchInstallService.running))});
                }
                // Here the step check applies only to this refresh, so the event above is logged
                // on any step.
                if (activity.currentStep == InstallStep.INSTALL) activity.scheduleLiveRefresh();
                return;
            }
        }
    }
}
