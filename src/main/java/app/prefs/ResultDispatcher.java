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
import android.content.IntentSender;

import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchInstallService;
import com.teltevo.recomp.PatchesActivity;

import java.io.Serializable;

/**
 * Runs one deferred result delivery. kind selects how target and payload are cast and handled.
 */
public final class ResultDispatcher implements Runnable {
    public final int kind;
    public final int requestCode;
    public final Object target;
    public final Object payload;

    public ResultDispatcher(int requestCode, PatchImportActivity target, Object payload, int kind) {
        this.kind = kind;
        this.requestCode = requestCode;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Same fields as the other constructor, with the target first. A kind that does not match the
     * passed objects throws ClassCastException in run.
     */
    public ResultDispatcher(Object target, int requestCode, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestCode = requestCode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        b.b_2 resultCallback;
        String outcome;
        switch (this.kind) {
            case 0:
                ((AssetPatchLoader) this.target).listener.onResult(this.requestCode, (Serializable) this.payload);
                return;
            case 1:
                InstallRequest installRequest = (InstallRequest) this.payload;
                PatchImportActivity activity = (PatchImportActivity) this.target;
                int i2 = this.requestCode;
                // Only the resolve for the current token may proceed, and only while the activity is alive.
                if (i2 != activity.resolveCount || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Cleared only after the token check, so a stale resolve never resets the flag of
                // a newer one.
                activity.resolveInFlight = false;
                // A result already on screen is not replaced.
                if (activity.currentStep == InstallStep.RESULT) {
                    return;
                }
                // The install is still running.
                if (PatchInstallService.activeInstall) {
                    // Reattaches to the running install instead of resolving now.
                    activity.bindInstallService();
                    return;
                }
                ImportResult callback = installRequest.origin;
                String source = installRequest.source;
                String str = installRequest.installId;
                String str2 = installRequest.extra;
                // This outcome name is only logged. The display below tests the origin again.
                if (callback instanceof IdleResult) {
                    outcome = "success";
                } else if (callback instanceof CancelledResult) {
                    outcome = "cancelled";
                } else if (callback instanceof FailedResult) {
                    outcome = "failed";
                } else if (callback instanceof InterruptedResult) {
                    outcome = "interrupted";
                } else {
                    // Any other non-null result type throws rather than being logged as none.
                    if (callback != null) {
                        throw new O.c();
                    }
                    outcome = "none";
                }
                activity.logEvent("ui.resolve", new V.a_2("outcome", outcome), new V.a_2("source", source), new V.a_2("installId", str), new V.a_2("recordState", str2));
                ImportResult originalResult = installRequest.origin;
                // No result: a notification launch moves on to the patch list and finishes, while
                // any other launch goes back to picking.
                if (originalResult == null) {
                    if (activity.fromNotification) {
                        // A failure to open the list is ignored so the activity still finishes.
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
                if (originalResult instanceof IdleResult) {
                    activity.showResult(InstallResult.SUCCESS, null);
                } else if (originalResult instanceof CancelledResult) {
                    InstallResult installResult = InstallResult.CANCELLED;
                    String str4 = ((CancelledResult) originalResult).detail;
                    // When p0.g.Z holds for the detail, a resource string is shown in its place.
                    if (p0.g.Z(str4)) {
                        str4 = activity.getString(2131558944);
                        h0.c.d(str4, "getString(...)");
                    }
                    activity.showResult(installResult, str4);
                } else if (originalResult instanceof FailedResult) {
                    InstallResult installResult2 = InstallResult.FAILED;
                    String str5 = ((FailedResult) originalResult).detail;
                    if (p0.g.Z(str5)) {
                        str5 = activity.getString(2131558944);
                        h0.c.d(str5, "getString(...)");
                    }
                    activity.showResult(installResult2, str5);
                } else {
                    if (!(originalResult instanceof InterruptedResult)) {
                        throw new O.c();
                    }
                    // The interrupted detail is passed as is, without the fallback string used for
                    // cancelled and failed results.
                    activity.showResult(InstallResult.INTERRUPTED, ((InterruptedResult) originalResult).detail);
                }
                return;
            case 2:
                PatchImportActivity scanActivity = (PatchImportActivity) this.target;
                int i3 = this.requestCode;
                Throwable th2 = (Throwable) this.payload;
                // Errors from an older scan generation are dropped. A finishing activity shows
                // nothing.
                if (i3 == scanActivity.scanGeneration) {
                    if (scanActivity.isFinishing()) {
                        return;
                    }
                    InstallResult installResult3 = InstallResult.FAILED;
                    String message = th2.getMessage();
                    // Throwable.getMessage may be null, and toString always gives text to show.
                    if (message == null) {
                        message = th2.toString();
                    }
                    scanActivity.showResult(installResult3, message);
                    return;
                }
                return;
            case 3:
                androidx.activity.l_2 registry = (androidx.activity.l_2) this.target;
                h0.c.e(registry, "this$0");
                Object obj = ((B.d_2) this.payload).b;
                int i4 = this.requestCode;
                // With no entry in registry.a for this request code, the result is dropped.
                String str6 = (String) registry.a.get(i4);
                if (str6 == null) {
                    return;
                }
                b.d_2 holder = (b.d_2) registry.e.get(str6);
                // Without a holder or callback, the key is removed from g and the value is stored
                // in f under it. Otherwise the callback runs only when removing the key from d
                // succeeds.
                if (holder == null || (resultCallback = holder.a) == null) {
                    registry.g.remove(str6);
                    registry.f.put(str6, obj);
                    return;
                } else if (registry.d.remove(str6)) {
                    resultCallback.a(obj);
                    return;
                } else {
                    return;
                }
            default:
                androidx.activity.l_2 senderRegistry = (androidx.activity.l_2) this.target;
                h0.c.e(senderRegistry, "this$0");
                IntentSender.SendIntentException sendIntentException = (IntentSender.SendIntentException) this.payload;
                h0.c.e(sendIntentException, "$e");
                // A failed send is turned into a result intent carrying the exception, delivered
                // with 0 for this request code.
                Intent intent = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", sendIntentException);
                senderRegistry.a(this.requestCode, 0, intent);
                return;
        }
    }
}
