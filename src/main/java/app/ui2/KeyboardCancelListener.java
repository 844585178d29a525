/*
 * Tells native code that the keyboard dialog was cancelled, as a false result with empty text.
 */
package app.ui2;

import android.content.DialogInterface;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.NativeBridge;

public final class KeyboardCancelListener implements DialogInterface.OnClickListener {
	@Override // android.content.DialogInterface.OnClickListener
	public final void onClick(DialogInterface dialogInterface, int i) {
		int flags = GameActivity.NO_FLAGS;
		NativeBridge.INSTANCE.nativeKeyboardResult(false, "");
	}
}
