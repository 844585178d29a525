/*
 * Applies two seek bars in the layout editor to the selected element: which 0 sets its size, and
 * any other value sets its opacity. Both apply only while the user drags and redraw the view on
 * every change. When the drag ends, the size bar commits the element to the view, and both bars
 * refresh the editor.
 */
package app.ui2;

import android.widget.SeekBar;

import util.MathUtil;

public final class LayoutSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	public final int which;
	public final LayoutEditor editor;

	public LayoutSeekBarListener(LayoutEditor layoutEditor, int i) {
		this.which = i;
		this.editor = layoutEditor;
	}

	@Override // android.widget.SeekBar.OnSeekBarChangeListener
	public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
		ControlElement controlElement;
		switch (this.which) {
			case 0:
				// z is the fromUser flag, so progress changes made in code leave the element
				// unchanged.
				if (z && (controlElement = this.editor.selected) != null) {
					// Progress 0..100 becomes a fraction. At 50, a LOOK element gets 0.5*780+120 =
					// 510 and any other element gets 0.5*164+36 = 118.
					float f = i / 100.0f;
					// LOOK elements size from 120 to 900, the rest from 36 to 200.
					if (controlElement.kind == ControlKind.LOOK) {
						controlElement.sizeDp = (f * 780.0f) + 120.0f;
					} else {
						controlElement.sizeDp = (f * 164.0f) + 36.0f;
					}
					this.editor.layoutView.invalidate();
					return;
				}
				return;
			default:
				if (z) {
					ControlElement controlElement2 = this.editor.selected;
					if (controlElement2 != null) {
						// Progress 0 gives 0.05 rather than 0, and 100 gives 1.
						controlElement2.alpha = MathUtil.clamp(i / 100.0f, 0.05f, 1.0f);
						this.editor.layoutView.invalidate();
						return;
					}
					return;
				}
				return;
		}
	}

	@Override // android.widget.SeekBar.OnSeekBarChangeListener
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// Nothing to do until the drag ends.
	}

	@Override // android.widget.SeekBar.OnSeekBarChangeListener
	public final void onStopTrackingTouch(SeekBar seekBar) {
		switch (this.which) {
			case 0:
				LayoutEditor layoutEditor = this.editor;
				ControlElement controlElement = layoutEditor.selected;
				if (controlElement != null) {
					// Size is committed once, at the end of the drag, not on every progress tick;
					// the alpha bar commits nothing and only refreshes.
					layoutEditor.layoutView.commitElement(controlElement);
				}
				layoutEditor.refresh();
				return;
			default:
				this.editor.refresh();
				return;
		}
	}
}
