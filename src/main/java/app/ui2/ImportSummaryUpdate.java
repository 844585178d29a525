/*
 * Fills PatchImportActivity's summary step from a finished scan's PatchPlan: source line with
 * kind, an optional focus-target line, the three install switches, the skipped count and recent
 * warnings. It writes straight into the activity's views and flags and resets leftovers of an
 * earlier summary, such as warningAcknowledged and forceSystem. refreshSystemWarning,
 * updateSpaceStatus and setStep(SUMMARY) run after those resets.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.archive.DirectoryKind;
import app.archive.PatchPlan;
import app.archive.PlannedSave;
import app.loader.NoBranchException;
import app.util.Checks;
import kotlin.collections.CollectionsKt;
import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Fills the import summary for a scanned patch: source, focus target, install switches,
 * skipped entries and warnings, then shows the summary step.
 */
public final class ImportSummaryUpdate implements Runnable {
  public final int requestId;
  public final PatchImportActivity activity;
  public final int count;
  public final PatchPlan result;

  public ImportSummaryUpdate(int requestId, PatchImportActivity activity, int count, PatchPlan result) {
    this.requestId = requestId;
    this.activity = activity;
    this.count = count;
    this.result = result;
  }

  @Override
  public final void run() {
    PatchImportActivity a = this.activity;
    // Same staleness rule as the error path: a requestId differing from scanGeneration, or a
    // finishing activity, discards this plan.
    if (requestId != a.scanGeneration || a.isFinishing()) return;
    a.selectedPatch = result;
    String label = result.sourceLabel;
    // With several sources the label gains the count; for example, label "pack" with count 3 goes
    // through iw_source_and_count, while a count of 1 keeps the bare label.
    if (count > 1) label = (String) a.getString(R.string.iw_source_and_count, label, count);
    Checks.notNull(label);
    TextView textView = a.summarySource;
    if (textView == null) Checks.fail("summarySource");
    // Ordinals 0 to 4 map to FOLDER, ZIP, RAR, 7Z and ARCHIVE; any other ordinal throws
    // NoBranchException.
    int ordinal = result.sourceKind.ordinal();
    String kindLabel;
    if (ordinal == 0) {
      kindLabel = "FOLDER";
    } else if (ordinal != 1) {
      if (ordinal != 2) {
        if (ordinal != 3) {
          if (ordinal != 4) {
            throw new NoBranchException();
          }
          kindLabel = "ARCHIVE";
        } else {
          kindLabel = "7Z";
        }
      } else {
        kindLabel = "RAR";
      }
    } else {
      kindLabel = "ZIP";
    }
    textView.setText(a.getString(R.string.iw_source_with_type, label, kindLabel));
    if (a.slotName != null) {
      View view = a.summaryFocus;
      if (view == null) Checks.fail("summaryFocus");
      // 0 is View.VISIBLE; the focus line appears only when a slot name is set.
      view.setVisibility(0);
      TextView textView2 = a.summaryFocus;
      if (textView2 == null) Checks.fail("summaryFocus");
      // The slot name "patch" picks the patch wording and any other name the edit wording;
      // backupMode ordinals 0 to 2 pick the backup text, and others throw.
      String slotText = a.getString(Checks.equal(a.slotName, "patch") ? R.string.iw_focus_patch : R.string.iw_focus_edit);
      int ordinal2 = a.backupMode.ordinal();
      int backupRes;
      if (ordinal2 == 0) {
        backupRes = R.string.backup_and_install;
      } else if (ordinal2 == 1) {
        backupRes = R.string.backup_only;
      } else {
        if (ordinal2 != 2) throw new NoBranchException();
        backupRes = R.string.install_only;
      }
      String backupText = a.getString(backupRes);
      Checks.notNullResult(backupText, "getString(...)");
      textView2.setText(a.getString(R.string.iw_focus_target, slotText, backupText));
    } else {
      View view2 = a.summaryFocus;
      if (view2 == null) Checks.fail("summaryFocus");
      view2.setVisibility(8);
    }
    // Only the first EDIT entry and the first SYSTEM entry in saves are used; later entries for
    // the same slot are ignored.
    PlannedSave save1 = null;
    Iterator<PlannedSave> iterator = result.saves.iterator();
    while (true) {
      if (!iterator.hasNext()) {
        break;
      }
      PlannedSave it = iterator.next();
      if (it.slot == DirectoryKind.EDIT) {
        save1 = it;
        break;
      }
    }
    PlannedSave ps = save1;
    PlannedSave save2 = null;
    Iterator<PlannedSave> iterator2 = result.saves.iterator();
    while (true) {
      if (!iterator2.hasNext()) {
        break;
      }
      PlannedSave it2 = iterator2.next();
      if (it2.slot == DirectoryKind.SYSTEM) {
        save2 = it2;
        break;
      }
    }
    PlannedSave ss = save2;
    boolean hasPatch = !result.cpks.isEmpty();
    boolean hasEdit = ps != null;
    boolean hasSystem = ss != null;
    SwitchCompat switchCompat = a.installPatchSwitch;
    if (switchCompat == null) Checks.fail("installPatchSwitch");
    // The patch and edit switches start on when their content exists; the system switch always
    // starts off, even when a SYSTEM save exists, and is only enabled.
    switchCompat.setChecked(hasPatch);
    SwitchCompat switchCompat2 = a.installEditSwitch;
    if (switchCompat2 == null) Checks.fail("installEditSwitch");
    switchCompat2.setChecked(hasEdit);
    SwitchCompat switchCompat3 = a.installSystemSwitch;
    if (switchCompat3 == null) Checks.fail("installSystemSwitch");
    switchCompat3.setChecked(false);
    a.warningAcknowledged = false;
    View view3 = a.installPatchSwitch;
    if (view3 == null) Checks.fail("installPatchSwitch");
    view3.setEnabled(hasPatch);
    View view4 = a.installEditSwitch;
    if (view4 == null) Checks.fail("installEditSwitch");
    view4.setEnabled(hasEdit);
    View view5 = a.installSystemSwitch;
    if (view5 == null) Checks.fail("installSystemSwitch");
    view5.setEnabled(hasSystem);
    View view6 = a.installPatchSwitch;
    if (view6 == null) Checks.fail("installPatchSwitch");
    // Unavailable options are disabled and dimmed to 45% opacity.
    view6.setAlpha(hasPatch ? 1.0f : 0.45f);
    View view7 = a.installEditSwitch;
    if (view7 == null) Checks.fail("installEditSwitch");
    view7.setAlpha(hasEdit ? 1.0f : 0.45f);
    View view8 = a.installSystemSwitch;
    if (view8 == null) Checks.fail("installSystemSwitch");
    view8.setAlpha(hasSystem ? 1.0f : 0.45f);
    TextView tv = a.installPatchSwitch;
    if (tv == null) Checks.fail("installPatchSwitch");
    tv.setText(a.getString(R.string.iw_patch_switch, result.cpks.size(), PatchImportActivity.formatGb(result.cpkBytes)));
    TextView tv2 = a.installEditSwitch;
    if (tv2 == null) Checks.fail("installEditSwitch");
    // The player count is grouped with US separators, so 12345 becomes "12,345"; without an EDIT
    // save, both players and teams show 0.
    tv2.setText(a.getString(R.string.iw_edit_switch, String.format(Locale.US, "%,d", Arrays.copyOf(new Object[]{Integer.valueOf(ps != null ? ps.payload.players : 0)}, 1)), Integer.valueOf(ps != null ? ps.payload.teams : 0)));
    a.forceSystem = false;
    View view9 = a.advancedGroup;
    if (view9 == null) Checks.fail("advancedGroup");
    // 8 is View.GONE; the advanced section collapses again and its toggle goes back to the show
    // label.
    view9.setVisibility(8);
    TextView textView3 = a.advancedToggle;
    if (textView3 == null) Checks.fail("advancedToggle");
    textView3.setText(R.string.show_advanced);
    View view10 = a.advancedToggle;
    if (view10 == null) Checks.fail("advancedToggle");
    view10.setContentDescription(a.getString(R.string.show_advanced));
    a.refreshSystemWarning();
    TextView tv3 = a.summarySkipped;
    if (tv3 == null) Checks.fail("summarySkipped");
    tv3.setText(a.getString(R.string.iw_skipped, result.skipped.size()));
    // Only the last five warnings are shown, one per line; for example, eight warnings show the
    // fourth through eighth, and with none the warning view is hidden.
    List<String> tail = CollectionsKt.takeLast(result.warnings, 5);
    View view11 = a.summaryWarning;
    if (view11 == null) Checks.fail("summaryWarning");
    view11.setVisibility(!tail.isEmpty() ? 0 : 8);
    TextView tv4 = a.summaryWarning;
    if (tv4 == null) Checks.fail("summaryWarning");
    tv4.setText(CollectionsKt.joinToString(tail, "\n", "", "", -1, "...", null));
    a.updateSpaceStatus();
    a.setStep(InstallStep.SUMMARY);
  }
}
