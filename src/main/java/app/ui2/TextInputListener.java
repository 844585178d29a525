/*
 * Handles the confirm button of two text dialogs. For which 0, the text goes to native code as an
 * accepted keyboard result. Any other value trims the text and runs it as a console command.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.EditText;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.NativeBridge;

import text.StringUtils;

public final class TextInputListener implements DialogInterface.OnClickListener {
	public final int which;
	public final EditText input;

	public TextInputListener(EditText editText, int i) {
		this.which = i;
		this.input = editText;
	}

	@Override // android.content.DialogInterface.OnClickListener
	public final void onClick(DialogInterface dialogInterface, int i) {
		EditText input = this.input;
		switch (this.which) {
			case 0: {
				int flags = GameActivity.NO_FLAGS;
				// The keyboard text is passed untrimmed, exactly as typed.
				NativeBridge.INSTANCE.nativeKeyboardResult(true, input.getText().toString());
				return;
			}
			default: {
				int flags = GameActivity.NO_FLAGS;
				// For example, "  god  " runs as "god", and input that is blank after trimming
				// runs nothing.
				String obj = StringUtils.trim(input.getText().toString()).toString();
				if (obj.length() > 0) {
					NativeBridge.INSTANCE.nativeRunConsoleCommand(obj);
					return;
				}
				return;
			}
		}
	}
}
