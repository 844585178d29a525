/*
 * Handles button clicks in the layout editor, choosing the action by the which value fixed at
 * construction. A value of 0 resets the selected control element to its default. A value of 1 asks
 * for confirmation in a dialog. Any other value runs the editor's cancel callback. The reset
 * replaces the element in the layout shown by the editor's layout view, then commits it, reselects
 * it, redraws the view and refreshes the editor.
 */
package app.ui2;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.Iterator;
import java.util.List;

public final class EditorClickListener implements View.OnClickListener {
	public final int which;
	public final LayoutEditor editor;

	public EditorClickListener(LayoutEditor layoutEditor, int i) {
		this.which = i;
		this.editor = layoutEditor;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		switch (this.which) {
			case 0:
				LayoutEditor layoutEditor = this.editor;
				ControlElement controlElement = layoutEditor.selected;
				if (controlElement != null) {
					LayoutView layoutView = layoutEditor.layoutView;
					ControlLayout layoutData = layoutView.getLayout();
					String nid = controlElement.id;
					// Put the element back to its default from a freshly built layout.
					ControlElement findElement = GameSupport.buildControlLayout(layoutData.baseWidth, layoutData.baseHeight).findElement(nid);
					// When the built layout has no element with this id, the list is left
					// unchanged, but the commit, reselect and redraw below still run.
					if (findElement != null) {
						List<ControlElement> list = layoutData.elements;
						// Linear search for the first element whose id matches; for ids [a, b, c]
						// and nid b, i4 ends at 1, and it becomes -1 when nothing matches.
						Iterator<ControlElement> it = list.iterator();
						int i4 = 0;
						while (true) {
							if (!it.hasNext()) {
								i4 = -1;
								break;
							} else if (!it.next().id.equals(nid)) {
								i4++;
							} else {
								break;
							}
						}
						if (i4 >= 0) {
							// Replacing in place keeps the element at the same index in the list.
							list.set(i4, findElement);
						}
					}
					// The element is looked up again so the commit gets the instance now in the
					// list, the default one if it was replaced.
					ControlElement result = layoutView.getLayout().findElement(nid);
					if (result != null) {
						layoutView.commitElement(result);
					}
					// The reselect is needed because the old selected object is no longer in the
					// list after a replacement.
					layoutView.setSelected(layoutView.getLayout().findElement(nid));
					layoutView.invalidate();
					layoutEditor.refresh();
					return;
				}
				return;
			case 1:
				LayoutEditor layoutEditor2 = this.editor;
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(layoutEditor2.activity);
				alertBuilder.setTitle(2131558851);
				alertBuilder.setMessage(2131558852);
				alertBuilder.setNegativeButton(2131558459, null);
				// The negative button only dismisses the dialog; the positive button passes the
				// editor to a DialogClickListener with which 1.
				alertBuilder.setPositiveButton(2131558850, new DialogClickListener(1, layoutEditor2));
				alertBuilder.show();
				return;
			default:
				this.editor.onCancel.run();
				return;
		}
	}
}
