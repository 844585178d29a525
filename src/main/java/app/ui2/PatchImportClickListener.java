/*
 * Routes clicks on the patch import screen, with kind choosing the action on the activity: closing
 * the screen, asking to confirm a cancel, pressing back, starting the install, opening a document
 * picker, launching the notification launcher, or toggling the advanced section. The toggle flips
 * forceSystem and then brings the section's visibility, label and warning in line with the new
 * value.
 */
package app.ui2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltevo.recomp.PatchImportActivity;
import kotlin.jvm.internal.Intrinsics;

public final class PatchImportClickListener implements View.OnClickListener {
    public final int kind;
    public final PatchImportActivity activity;

    public PatchImportClickListener(PatchImportActivity patchImportActivity, int i) {
        this.kind = i;
        this.activity = patchImportActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PatchImportActivity patchImportActivity = this.activity;
        switch (this.kind) {
            case 0:
                int i = PatchImportActivity.NO_FLAG;
                patchImportActivity.finish();
                return;
            case 1:
                int i2 = PatchImportActivity.NO_FLAG;
                patchImportActivity.finish();
                return;
            case 2:
                int i3 = PatchImportActivity.NO_FLAG;
                patchImportActivity.confirmCancel();
                return;
            case 3:
                int i4 = PatchImportActivity.NO_FLAG;
                patchImportActivity.finish();
                return;
            case 4:
                // The flag is flipped first, because every later step reads the new value.
                boolean z = !patchImportActivity.forceSystem;
                patchImportActivity.forceSystem = z;
                View view2 = patchImportActivity.advancedGroup;
                if (view2 == null) {
                    // advancedGroup and advancedToggle must be set before this listener fires, or
                    // the click throws.
                    Intrinsics.throwUninitializedPropertyAccessException("advancedGroup");
                    throw null;
                }
                // 0 is VISIBLE and 8 is GONE, so the advanced group is shown only while
                // forceSystem is true.
                view2.setVisibility(z ? 0 : 8);
                TextView textView = patchImportActivity.advancedToggle;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("advancedToggle");
                    throw null;
                }
                textView.setText(patchImportActivity.forceSystem ? 2131558640 : 2131558639);
                TextView textView2 = patchImportActivity.advancedToggle;
                if (textView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("advancedToggle");
                    throw null;
                }
                // The content description uses the same string as the label, so accessibility text
                // matches the visible text.
                textView2.setContentDescription(patchImportActivity.getString(patchImportActivity.forceSystem ? 2131558640 : 2131558639));
                patchImportActivity.refreshSystemWarning();
                return;
            case 5:
                int i5 = PatchImportActivity.NO_FLAG;
                patchImportActivity.getOnBackPressedDispatcher().onBackPressed();
                return;
            case 6:
                int i6 = PatchImportActivity.NO_FLAG;
                patchImportActivity.tryStartInstall();
                return;
            case 7:
                int i7 = PatchImportActivity.NO_FLAG;
                patchImportActivity.getClass();
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                // 65 combines the read and persistable URI grant flags, so the picked document can
                // be kept readable later.
                intent.addFlags(65);
                intent.setType("*/*");
                patchImportActivity.storageLauncher.launch(intent);
                return;
            case 8:
                // Kind 8 and every other unmatched kind launch the notification launcher with no
                // input.
                patchImportActivity.notificationLauncher.launch(null);
                return;
            default:
                patchImportActivity.notificationLauncher.launch(null);
                return;
        }
    }
}
