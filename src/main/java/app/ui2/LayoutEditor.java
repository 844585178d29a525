package app.ui2;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The editing panel over a LayoutView: a toolbar (reset all, done), a palette that selects any
 * control (hidden ones too) and a panel for the selected control's size, opacity, visibility,
 * toggle mode, grid snapping and reset.
 */
public final class LayoutEditor {
    public final Activity activity;
    public final ViewGroup parent;
    public final LayoutView view;
    public final LayoutView layoutView;
    public final Runnable onCancel;
    public final LinearLayout panel;
    public final LinearLayout toolbar;
    public final HorizontalScrollView palette;
    public ControlElement selected;
    public boolean shown;
    private final TextView title;
    private final SeekBar sizeBar;
    private final SeekBar alphaBar;
    private final CheckBox visibleBox;
    private final CheckBox toggleBox;

    public LayoutEditor(Activity activity, ViewGroup parent, LayoutView view, Runnable onCancel) {
        this.activity = activity;
        this.parent = parent;
        this.view = view;
        this.layoutView = view;
        this.onCancel = onCancel;
        toolbar = new LinearLayout(activity);
        toolbar.setBackgroundColor(Color.argb(215, 15, 23, 42));
        toolbar.addView(button(activity.getString(2131558850), new EditorClickListener(this, 1)));
        toolbar.addView(button("Done", new EditorClickListener(this, 2)));
        LinearLayout chips = new LinearLayout(activity);
        for (Object item : view.getLayout().elements) {
            String id = ((ControlElement) item).id;
            chips.addView(button(((ControlElement) item).label, v -> view.setSelected(view.getLayout().findElement(id))));
        }
        palette = new HorizontalScrollView(activity);
        palette.setBackgroundColor(Color.argb(160, 15, 23, 42));
        palette.addView(chips);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.argb(215, 15, 23, 42));
        panel.setPadding(dp(12), dp(8), dp(12), dp(8));
        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        panel.addView(title);
        sizeBar = seekBar(new LayoutSeekBarListener(this, 0));
        alphaBar = seekBar(new LayoutSeekBarListener(this, 1));
        panel.addView(label("Size"));
        panel.addView(sizeBar);
        panel.addView(label("Opacity"));
        panel.addView(alphaBar);
        visibleBox = checkBox("Visible", new OptionCheckListener(this, 0));
        toggleBox = checkBox("Toggle", new OptionCheckListener(this, 1));
        checkBox("Snap to grid", new OptionCheckListener(this, 2));
        panel.addView(button("Reset", new EditorClickListener(this, 0)));
    }

    /** Puts the toolbar, palette and panel over the parent. */
    public void show() {
        if (shown) {
            return;
        }
        parent.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        FrameLayout.LayoutParams paletteParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        parent.addView(palette, paletteParams);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dp(260),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        parent.addView(panel, panelParams);
        shown = true;
        refresh();
    }

    public void selectElement(ControlElement element) {
        selected = element;
        refresh();
    }

    /** Shows the selected control's values; the panel is hidden while nothing is selected. */
    public void refresh() {
        ControlElement element = selected;
        panel.setVisibility(element == null ? View.GONE : View.VISIBLE);
        if (element == null) {
            return;
        }
        title.setText(element.label);
        float min = element.kind == ControlKind.LOOK ? 120f : 36f;
        float range = element.kind == ControlKind.LOOK ? 780f : 164f;
        sizeBar.setProgress(Math.round((element.sizeDp - min) / range * 100f));
        alphaBar.setProgress(Math.round(element.alpha * 100f));
        visibleBox.setChecked(element.visible);
        toggleBox.setChecked(element.toggle);
    }

    private int dp(int value) {
        return GameSupport.dp(value, activity.getResources().getDisplayMetrics().density);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(11f);
        button.setOnClickListener(listener);
        return button;
    }

    private TextView label(String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.LTGRAY);
        return label;
    }

    private SeekBar seekBar(SeekBar.OnSeekBarChangeListener listener) {
        SeekBar bar = new SeekBar(activity);
        bar.setMax(100);
        bar.setOnSeekBarChangeListener(listener);
        return bar;
    }

    private CheckBox checkBox(String text, OptionCheckListener listener) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextColor(Color.WHITE);
        panel.addView(box);
        box.setOnCheckedChangeListener(listener);
        return box;
    }
}
