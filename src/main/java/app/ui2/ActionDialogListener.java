/*
 * Handles a dialog button press in one of three ways, chosen by the mode fixed at construction;
 * what first and second hold depends on that mode. Mode 0 turns the tapped item index into a
 * RecommendedMode, disables the given button, shows a toast and starts a PatchTaskRunnable on a
 * new thread. Mode 1 reads a name and a description from two text fields, resets the capture
 * button label and asks the activity's CaptureSession to stop capturing into the surface. Any
 * other mode relaunches MainActivity with the draft graphics settings as extras, then invokes the
 * given GameTask.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ActivityResultHandler;
import com.teltevo.recomp.DriverActivity;
import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ActionDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    /**
     * A Button in mode 0, the name EditText in mode 1, and a SettingsDraft in any other mode.
     */
    public final Object first;
    public final int mode;
    /**
     * A String in mode 0, the description EditText in mode 1, and a GameTask in any other mode.
     */
    public final Object second;

    public ActionDialogListener(Activity activity, Object first, Object second, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        final Object second = this.second;
        final Object first = this.first;
        Activity act = this.activity;
        final boolean restart = true;
        switch (mode) {
        case 0: {
            int i = DriverActivity.UNSET_INDEX;
            // The tapped item index is used as an ordinal, so item 0 gives RECOMMENDED and item 1
            // gives PURPLE; an index past the enum's size throws ArrayIndexOutOfBoundsException.
            RecommendedMode mode = RecommendedMode.values()[which];
            DriverActivity act2 = (DriverActivity)act;
            Button btn = (Button)first;
            // The same button goes to the task, and while it is disabled further taps cannot start
            // a second run.
            btn.setEnabled(false);
            Toast.makeText((android.content.Context)act2, 2131558521, 0).show();
            // The patch work runs on its own thread, so the dialog callback returns at once.
            new Thread((java.lang.Runnable)new PatchTaskRunnable(act2, (String)second, mode, btn, 1)).start();
            return;
        }
        case 1: {
            int i = GameActivity.NO_FLAGS;
            EditText nameEdit = (EditText)first;
            String name = nameEdit.getText().toString();
            EditText descEdit = (EditText)second;
            String desc = descEdit.getText().toString();
            GameActivity act3 = (GameActivity)act;
            TextView capBtn = act3.captureButton;
            // A view that was never set fails with its property name instead of a bare
            // NullPointerException.
            if (capBtn == null) {
                Intrinsics.throwUninitializedPropertyAccessException("captureButton");
                throw null;
            }
            // The button label changes before the capture is stopped.
            capBtn.setText((CharSequence)act3.getString(2131558469));
            CaptureSession captureController = act3.getHudController();
            SurfaceView surf = act3.surfaceView;
            if (surf == null) {
                Intrinsics.throwUninitializedPropertyAccessException("surfaceView");
                throw null;
            }
            captureController.stopCapture(surf, name, desc, new ActivityResultHandler(act3, 2));
            return;
        }
        default: {
            // The relaunch extra is always true here because restart is a constant.
            Intent intent = new Intent((android.content.Context)act, (Class<?>)MainActivity.class)
                .addFlags(872415232)
                .putExtra("pes17.relaunch", restart);
            SettingsDraft cfg = (SettingsDraft)first;
            // Each draft setting goes into its own gfx_ extra, so the receiving activity must read
            // these same keys.
            Intent preserve = intent.putExtra("gfx_scene", cfg.sceneScale)
                .putExtra("gfx_scale", cfg.renderScale).putExtra("gfx_msaa", cfg.multisampling)
                .putExtra("gfx_fsr", cfg.fsr).putExtra("gfx_fps", cfg.fpsLimit)
                .putExtra("gfx_heat", cfg.heatScale).putExtra("gfx_loadscale", cfg.loadScale)
                .putExtra("gfx_crowd", cfg.crowd).putExtra("gfx_lowmem", cfg.lowMem)
                .putExtra("gfx_preset", cfg.preset);
            // putExtra returns the same intent, so preserve is the relaunch intent carrying every
            // extra added above.
            Intrinsics.checkNotNullExpressionValue(preserve, "putExtra(...)");
            // startActivity only queues the launch, so the GameTask below runs before MainActivity
            // appears.
            act.startActivity(preserve);
            ((GameTask)second).invoke();
        }
        }
    }
}
