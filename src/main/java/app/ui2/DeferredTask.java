/*
 * Packs two unrelated deferred jobs behind one Runnable, chosen by which constructor ran, and
 * reinterprets the generic fields by casting. Mode 0 builds and shows a single-line text-input
 * dialog on a GameActivity, so it must run on the UI thread. Mode 1 replays recorded macro events
 * through MacroRecorder in passes, waiting on the shared playing flag between events. On every
 * exit it releases each pad, clears the player state and reports the outcome through the callback.
 */
package app.ui2;

import android.os.SystemClock;
import android.text.InputFilter;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.NativeBridge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object host;
    public final Serializable firstValue;
    public final Serializable secondValue;
    public final Object extra;
    public final int count;

    /**
     * Mode 0 fields: firstValue is the title, secondValue the message, extra the initial text and
     * count the maximum length.
     */
    public DeferredTask(GameActivity host, String firstValue, String secondValue, String extra, int count) {
        this.mode = 0;
        this.host = host;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.extra = extra;
        this.count = count;
    }

    /**
     * Mode 1 fields: host is the set of pad indices, firstValue the event list, secondValue the
     * pause per pass, extra the callback that receives the result text and count the repeat count.
     */
    public DeferredTask(Set host, int count, ArrayList firstValue, Ref.LongRef secondValue, Function1 extra) {
        this.mode = 1;
        this.host = host;
        this.count = count;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                {
                    int flags = GameActivity.NO_FLAGS;
                    GameActivity activity = (GameActivity) this.host;
                    EditText text = new EditText(activity);
                    text.setText((String) extra);
                    // Puts the cursor after the prefilled text.
                    text.setSelection(text.getText().length());
                    // A non-positive limit falls back to 256 characters, so a count of 0 or -1
                    // gives 256.
                    int maxLength = count <= 0 ? 256 : count;
                    text.setFilters((InputFilter[]) new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(maxLength)});
                    // Input type 1 is the plain text class, and IME option 6 is the Done action.
                    text.setInputType(1);
                    text.setImeOptions(6);
                    text.setSingleLine(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String title = (String) this.firstValue;
                    // A blank or whitespace-only title is replaced by a default.
                    String shownTitle = StringsKt.isBlank(title) ? "Enter text" : title;
                    builder.setTitle(shownTitle);
                    builder.setMessage((String) this.secondValue);
                    builder.setView(text);
                    // The dialog is not cancelable, so it closes only through its buttons or the
                    // editor action.
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new TextInputListener(text, 0));
                    builder.setNegativeButton(android.R.string.cancel, new KeyboardCancelListener());
                    AlertDialog dialog = builder.create();
                    // Set after create(), because this listener is given the built dialog.
                    text.setOnEditorActionListener(new DialogEditorActionListener(dialog));
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // Mode 4 asks for the soft keyboard to be visible when the window gains
                        // focus.
                        window.setSoftInputMode(4);
                    }
                    dialog.show();
                    text.requestFocus();
                    return;
                }
            default:
                {
                    Set pads = (Set) this.host;
                    int repeat = this.count;
                    ArrayList events = (ArrayList) this.firstValue;
                    Ref.LongRef interval = (Ref.LongRef) this.secondValue;
                    Function1 callback = (Function1) extra;
                    ArrayList recorded = MacroRecorder.recordedEvents;
                    String result = "finished";
                    try {
                        for (Object pad : pads) {
                            int padIndex = ((Number) pad).intValue();
                            // Only indices below 4 are announced as connected, though the reset in
                            // finally covers every index in the set.
                            if (padIndex < 4) {
                                NativeBridge.INSTANCE.nativePadConnected(padIndex, true);
                            }
                        }
                        // A repeat count of 0 loops until playback is stopped
                        int loop = 0;
                        while (MacroRecorder.playing && (repeat == 0 || loop < repeat)) {
                            // Event times are offsets from this timestamp, so an event at 500
                            // fires 500 ms after the pass starts.
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            Iterator iterator = events.iterator();
                            while (iterator.hasNext()) {
                                MacroEvent event = (MacroEvent) iterator.next();
                                // A false return from the wait ends this pass early, and the outer
                                // condition then rechecks the playing flag.
                                if (!MacroRecorder.waitWhilePlaying(event.time + elapsedRealtime)) {
                                    break;
                                }
                                MacroRecorder.sendInput(event.pad, event.state0, event.state1, event.state2,
                                        event.axis0, event.axis1, event.axis2, event.axis3);
                            }
                            // The pause is measured from the pass start, not the last event. A
                            // 3000 ms pass with a 1000 ms interval gets no extra pause.
                            MacroRecorder.waitWhilePlaying(elapsedRealtime + interval.element);
                            loop++;
                        }
                        // The flag distinguishes a stop from running out of repeats.
                        result = !MacroRecorder.playing ? "stopped" : "finished";
                    } catch (Throwable e) {
                        result = "failed: " + e.getMessage();
                    } finally {
                        // Runs on every exit path, zeroing all buttons and axes so no pad is left
                        // held.
                        for (Object pad : pads) {
                            MacroRecorder.sendInput(((Number) pad).intValue(), 0, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F);
                        }
                        MacroRecorder.playing = false;
                        MacroRecorder.playerThread = null;
                        Log.i("PES17.Macro", "playback " + result);
                        // The callback runs on whatever thread ran this task, after the shared
                        // state has been cleared.
                        callback.invoke(result);
                    }
                    return;
                }
        }
    }
}
