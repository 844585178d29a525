/*
 * Reports a failed scan to PatchImportActivity. A result from another scan generation is dropped,
 * and a PASSWORD failure with no password yet opens showPathDialog. Every other failure maps to an
 * InstallResult, which is shown with the exception message.
 */
package app.ui2;

import app.archive.FailureKind;
import app.archive.PatchException;
import com.teltevo.recomp.PatchImportActivity;

/*
 * Handles a failed scan: asks for the password when the source needs one and none
 * was given yet, otherwise shows the failure mapped to a result.
 */
public final class ImportErrorHandler implements Runnable {
  public final int requestId;
  public final PatchImportActivity activity;
  public final PatchException error;
  public final PatchSourceSpec request;

  public ImportErrorHandler(int requestId, PatchImportActivity activity, PatchException error, PatchSourceSpec request) {
    this.requestId = requestId;
    this.activity = activity;
    this.error = error;
    this.request = request;
  }

  @Override
  public final void run() {
    PatchImportActivity a = this.activity;
    // requestId must equal the activity's current scanGeneration; otherwise the error belongs to a
    // different scan and is ignored, as it is for a finishing activity.
    if (requestId != a.scanGeneration || a.isFinishing()) return;
    PatchException err = error;
    FailureKind failureKind = FailureKind.PASSWORD;
    FailureKind cause = err.failure;
    if (cause == failureKind) {
      PatchSourceSpec ps = request;
      if (ps.password == null) {
        DialogActionHandler runnable = new DialogActionHandler(activity, 2, ps);
        activity.showPathDialog(ps.displayName, false, runnable);
        return;
      }
    }
    InstallResult result;
    // A PASSWORD failure with a password already given also ends up here; ordinals 9, 11 and 13
    // upward become FAILED.
    switch (cause.ordinal()) {
      case 0: result = InstallResult.WRONG_TITLE; break;
      case 1: case 2: result = InstallResult.NO_DPFILELIST; break;
      case 3: case 4: case 5: case 6: case 7: case 8: case 10: result = InstallResult.CORRUPT; break;
      case 12: result = InstallResult.MISSING_PART; break;
      default: result = InstallResult.FAILED; break;
    }
    activity.showResult(result, err.getMessage());
  }
}
