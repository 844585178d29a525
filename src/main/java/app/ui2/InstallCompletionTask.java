/*
 * Runs on the install screen once background work has filled the shared result, and updates the
 * screen for one of two stages chosen by mode. In both stages the running flag is cleared and the
 * running UI is hidden before the result is read. Mode 0 starts the install from the file when no
 * error was recorded, and otherwise shows the error text. The default mode checks with the native
 * library that the copied game is recognised. It then calls onGameInstalled, or shows a failure
 * message and passes that same text to onInstallFailed.
 */
package app.ui2;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltevo.recomp.InstallActivity;
import com.teltevo.recomp.NativeBridge;

import app.util.Checks;
import kotlin.jvm.internal.Ref;

import java.io.File;

/** Runs install completion checks and updates the install screen. */
public final class InstallCompletionTask implements Runnable {
    public final int mode;
    public final InstallActivity activity;
    /**
     * Shared with the work that produced it: element is null on success and holds the error text
     * otherwise.
     */
    public final Ref.ObjectRef result;
    public final File file;

    public InstallCompletionTask(InstallActivity activity, Ref.ObjectRef result, File file, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
        this.file = file;
    }

    @Override public void run() {
        switch (mode) {
        case 0: {
            InstallActivity act = activity;
            Ref.ObjectRef r = result;
            File f = file;
            // Both outcomes below leave the screen idle, because the running state is reset before
            // the branch.
            act.running = false;
            ProgressBar progress = act.progress;
            if (progress == null) {
                Checks.throwUninitialized("progress");
                throw null;
            }
            progress.setIndeterminate(false);
            act.showRunning(false);
            // A null r.element takes the success path. A non-null r.element is shown as the error text and the
            // install does not start.
            if (r.element == null) {
                TextView textView = act.progressText;
                if (textView == null) {
                    Checks.throwUninitialized("progressText");
                    throw null;
                }
                textView.setText("");
                String path = f.getAbsolutePath();
                Checks.checkNotNullExpressionValue(path, "getAbsolutePath(...)");
                // startInstall takes the file's absolute path as a string.
                act.startInstall(path);
                return;
            }
            TextView textView = act.progressText;
            if (textView == null) {
                Checks.throwUninitialized("progressText");
                throw null;
            }
            textView.setText((CharSequence)r.element);
            return;
        }
        default: {
            InstallActivity act = activity;
            Ref.ObjectRef r = result;
            File f = file;
            act.running = false;
            act.showRunning(false);
            if (r.element == null) {
                // installed starts false, so an unloaded library or a throw from the native check
                // both end in the failure branch.
                boolean installed = false;
                try {
                    NativeBridge nb = NativeBridge.INSTANCE;
                    if (nb.isLoaded()) {
                        String path = f.getAbsolutePath();
                        Checks.checkNotNullExpressionValue(path, "getAbsolutePath(...)");
                        installed = nb.nativeGameInstalled(path);
                    }
                }
                catch (Throwable e) { /* recognition error, treated as fail */ }
                if (installed) {
                    act.onGameInstalled(f);
                    return;
                }
            }
            TextView textView2 = act.progressText;
            if (textView2 == null) {
                Checks.throwUninitialized("progressText");
                throw null;
            }
            String message;
            if (r.element == null) {
                // With no recorded error, the only failure left is an unrecognised game, so a
                // fixed reason fills the format string.
                message = (String)act.getString(2131558598, "the copied game was not recognised");
                Checks.checkNotNullExpressionValue(message, "getString(...)");
            }
            else {
                message = (String)r.element;
            }
            textView2.setText((CharSequence)message);
            TextView textView3 = act.progressText;
            if (textView3 == null) {
                Checks.throwUninitialized("progressText");
                throw null;
            }
            // The failure callback gets the text read back from the view, so both failure paths
            // report exactly what is shown.
            act.onInstallFailed(textView3.getText().toString());
            return;
        }
        }
    }
}
