/*
 * Applies a checkbox change to the layout editor, with kind choosing the target: the selected
 * element's visibility, its toggle flag, or the layout view's snap-to-grid setting. Element
 * changes are ignored while nothing is selected, and after each one the editor's refresh runs.
 */
package app.ui2;

import android.widget.CompoundButton;

public final class OptionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final LayoutEditor owner;

    public OptionCheckListener(LayoutEditor layoutEditor, int i) {
        this.kind = i;
        this.owner = layoutEditor;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.kind) {
            case 0:
                LayoutEditor layoutEditor = this.owner;
                ControlElement controlElement = layoutEditor.selected;
                // Acting only on a real change avoids redundant redraws; onElementShown runs only
                // when an element becomes visible, then the view repaints before the editor
                // refreshes.
                if (controlElement != null && controlElement.visible != z) {
                    controlElement.visible = z;
                    LayoutView layoutView = layoutEditor.layoutView;
                    if (z) {
                        layoutView.onElementShown(controlElement);
                    }
                    layoutView.invalidate();
                    layoutEditor.refresh();
                    return;
                }
                return;
            case 1:
                LayoutEditor layoutEditor2 = this.owner;
                ControlElement controlElement2 = layoutEditor2.selected;
                if (controlElement2 != null) {
                    // Only editor state changes here, so the view is not invalidated.
                    controlElement2.toggle = z;
                    layoutEditor2.refresh();
                    return;
                }
                return;
            default:
                this.owner.layoutView.setSnapToGrid(z);
                return;
        }
    }
}
