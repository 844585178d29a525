/*
 * Runnable that delivers one of two results to a PatchImportActivity, chosen by kind. Before
 * acting, it checks its request code against a counter on the activity, so results from superseded
 * requests are dropped. Kind 1 resolves a finished install request: it logs the outcome, then
 * shows the matching result or returns to picking; kind 2 shows a scan failure. Any other kind
 * does nothing.
 */
package app.prefs;

import app.ui2.CancelledResult;
import app.ui2.FailedResult;
import app.ui2.IdleResult;
import app.ui2.ImportResult;
import app.ui2.InstallRequest;
import app.ui2.InstallResult;
import app.ui2.InstallStep;
import app.ui2.InterruptedResult;

import android.content.Intent;

import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchInstallService;
import com.teltevo.recomp.PatchesActivity;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ResultDispatcher implements Runnable {
    public final int kind;
    /**
     * Token compared with resolveCount for kind 1 or with scanGeneration for kind 2.
     */
    public final int requestCode;
    public final Object target;
    public final Object payload;

    /**
     * Same fields as the other constructor, only with the arguments in a different order.
     */
    public ResultDispatcher(int requestCode, PatchImportActivity target, Object payload, int kind) {
        this.kind = kind;
        this.requestCode = requestCode;
        this.target = target;
        this.payload = payload;
    }

    public ResultDispatcher(Object target, int requestCode, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestCode = requestCode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        String outcome;
        switch (this.kind) {
            case 1:
                InstallRequest installRequest = (InstallRequest) this.payload;
                PatchImportActivity activity = (PatchImportActivity) this.target;
                int i2 = this.requestCode;
                // Only the resolve for the current token may proceed, and only while the activity is alive.
                if (i2 != activity.resolveCount || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The in-flight flag is cleared before the result-step and service checks, so it
                // is cleared even when those return early.
                activity.resolveInFlight = false;
                // A result that is already on screen is left in place.
                if (activity.currentStep == InstallStep.RESULT) {
                    return;
                }
                // The install is still running.
                if (PatchInstallService.running) {
                    // While the service is running, the service is bound instead and resolution
                    // waits.
                    activity.bindInstallService();
                    return;
                }
                ImportResult callback = installRequest.origin;
                String source = installRequest.source;
                String str = installRequest.installId;
                String str2 = installRequest.extra;
                // Maps the origin type to a log word; a null origin logs "none", and any other
                // subtype throws NoWhenBranchMatchedException.
                if (callback instanceof IdleResult) {
                    outcome = "success";
                } else if (callback instanceof CancelledResult) {
                    outcome = "cancelled";
                } else if (callback instanceof FailedResult) {
                    outcome = "failed";
                } else if (callback instanceof InterruptedResult) {
                    outcome = "interrupted";
                } else {
                    if (callback != null) {
                        throw new NoWhenBranchMatchedException();
                    }
                    outcome = "none";
                }
                activity.logEvent("ui.resolve", new Pair("outcome", outcome), new Pair("source", source), new Pair("installId", str), new Pair("recordState", str2));
                ImportResult originalResult = installRequest.origin;
                // No origin: when opened from a notification, tries to open PatchesActivity,
                // ignoring any failure, and finishes; otherwise the screen returns to the pick
                // step.
                if (originalResult == null) {
                    if (activity.fromNotification) {
                        try {
                            activity.startActivity(new Intent(activity, PatchesActivity.class));
                        } catch (Throwable th) {
                            // ignore
                        }
                        activity.finish();
                    } else {
                        activity.installPending = false;
                        activity.setStep(InstallStep.PICK);
                        return;
                    }
                    return;
                }
                activity.installPending = false;
                // Idle maps to SUCCESS with no detail; cancelled, failed and interrupted map to
                // their InstallResult with the origin's detail.
                if (originalResult instanceof IdleResult) {
                    activity.showResult(InstallResult.SUCCESS, null);
                } else if (originalResult instanceof CancelledResult) {
                    InstallResult installResult = InstallResult.CANCELLED;
                    String str4 = ((CancelledResult) originalResult).detail;
                    // A blank detail for cancelled or failed falls back to a shared string
                    // resource; interrupted passes its detail unchanged.
                    if (StringsKt.isBlank(str4)) {
                        str4 = activity.getString(2131558944);
                        Intrinsics.checkNotNullExpressionValue(str4, "getString(...)");
                    }
                    activity.showResult(installResult, str4);
                } else if (originalResult instanceof FailedResult) {
                    InstallResult installResult2 = InstallResult.FAILED;
                    String str5 = ((FailedResult) originalResult).detail;
                    if (StringsKt.isBlank(str5)) {
                        str5 = activity.getString(2131558944);
                        Intrinsics.checkNotNullExpressionValue(str5, "getString(...)");
                    }
                    activity.showResult(installResult2, str5);
                } else {
                    if (!(originalResult instanceof InterruptedResult)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    activity.showResult(InstallResult.INTERRUPTED, ((InterruptedResult) originalResult).detail);
                }
                return;
            case 2:
                PatchImportActivity scanActivity = (PatchImportActivity) this.target;
                int i3 = this.requestCode;
                Throwable th2 = (Throwable) this.payload;
                // Only the current scan generation is shown, and not while the activity is
                // finishing; the message falls back to toString when getMessage is null.
                if (i3 == scanActivity.scanGeneration) {
                    if (scanActivity.isFinishing()) {
                        return;
                    }
                    InstallResult installResult3 = InstallResult.FAILED;
                    String message = th2.getMessage();
                    if (message == null) {
                        message = th2.toString();
                    }
                    scanActivity.showResult(installResult3, message);
                    return;
                }
                return;
        }
    }
}
