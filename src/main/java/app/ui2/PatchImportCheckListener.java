/*
 * Reacts to toggles on the patch import screen. For which 0, turning the toggle off clears the
 * warning acknowledgement and the system warning is refreshed. Every case then recomputes the
 * space status.
 */
package app.ui2;

import android.widget.CompoundButton;

import com.teltevo.recomp.PatchImportActivity;

public final class PatchImportCheckListener implements CompoundButton.OnCheckedChangeListener {
	public final int which;
	public final PatchImportActivity activity;

	public PatchImportCheckListener(PatchImportActivity patchImportActivity, int i) {
		this.which = i;
		this.activity = patchImportActivity;
	}

	@Override // android.widget.CompoundButton.OnCheckedChangeListener
	public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
		switch (this.which) {
			case 0: {
				PatchImportActivity patchImportActivity = this.activity;
				if (!z) {
					// Clearing the flag keeps an acknowledgement from carrying over once the
					// switch is off; turning it on leaves the flag as it is.
					patchImportActivity.warningAcknowledged = false;
				} else {
					int flag = PatchImportActivity.NO_FLAG;
				}
				// The warning is refreshed before the space status is recomputed.
				patchImportActivity.refreshSystemWarning();
				patchImportActivity.updateSpaceStatus();
				return;
			}
			case 1: {
				int flag = PatchImportActivity.NO_FLAG;
				this.activity.updateSpaceStatus();
				return;
			}
			default: {
				int flag = PatchImportActivity.NO_FLAG;
				this.activity.updateSpaceStatus();
				return;
			}
		}
	}
}
