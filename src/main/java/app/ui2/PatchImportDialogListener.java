/*
 * Handles dialog buttons on the patch import screen. For which 0, the install-to-system switch is
 * turned off and the space status recomputed. For which 1, the warning is marked acknowledged and
 * the install retried. Any other value asks PatchInstallService to cancel a running install and
 * shows a status text.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchInstallService;

public final class PatchImportDialogListener implements DialogInterface.OnClickListener {
	public final int which;
	public final PatchImportActivity activity;

	public PatchImportDialogListener(PatchImportActivity patchImportActivity, int i) {
		this.which = i;
		this.activity = patchImportActivity;
	}

	@Override // android.content.DialogInterface.OnClickListener
	public final void onClick(DialogInterface dialogInterface, int i) {
		switch (this.which) {
			case 0: {
				PatchImportActivity patchImportActivity = this.activity;
				SwitchCompat switchCompat = patchImportActivity.installSystemSwitch;
				switchCompat.setChecked(false);
				patchImportActivity.updateSpaceStatus();
				return;
			}
			case 1: {
				PatchImportActivity patchImportActivity2 = this.activity;
				// The flag is set before tryStartInstall so that the retried install sees the
				// acknowledgement.
				patchImportActivity2.warningAcknowledged = true;
				patchImportActivity2.tryStartInstall();
				return;
			}
			default: {
				int flag = PatchImportActivity.NO_FLAG;
				boolean running = PatchInstallService.running;
				PatchImportActivity patchImportActivity3 = this.activity;
				try {
					// A failure to start the service is swallowed, and the status text below is
					// set either way.
					patchImportActivity3.startService(new Intent(patchImportActivity3, PatchInstallService.class).setAction("patch_install.cancel"));
				} catch (Throwable ignored) {
				}
				TextView textView = patchImportActivity3.installText;
				textView.setText(patchImportActivity3.getString(2131558710));
				return;
			}
		}
	}
}
