/*
 * Hands a file to an export routine, then posts the outcome to the UI thread. On API 29 and later
 * it uses GameSupport.exportToMediaStore, on older versions copyToDownloadsFolder. A missing file
 * or any thrown error becomes a message string instead. The message, the shared flag and the
 * button are passed to ShowResultRunnable. That runnable re-enables the button and shows the
 * message.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Button;

import app.util.Checks;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import java.io.File;

public final class ZipExtractTask implements Function0 {
    public final Activity activity;
    public final Context context;
    public final Ref.BooleanRef progress;
    public final File zipFile;
    public final Button button;

    public ZipExtractTask(Context context, File file, Activity activity, Ref.BooleanRef progress, Button button) {
        this.context = context;
        this.zipFile = file;
        this.activity = activity;
        this.progress = progress;
        this.button = button;
    }

    @Override
    public final Object invoke() {
        Context context = this.context;
        File file = this.zipFile;
        String msg;
        try {
            Checks.checkNotNull(context);
            Checks.checkNotNullParameter(file, "file");
            // The inner catch turns storage errors into a message via describeStorageError; the
            // outer catch covers the null checks and that helper, falling back to the exception's
            // message or its toString.
            try {
                if (file.isFile()) {
                    msg = Build.VERSION.SDK_INT >= 29 ? GameSupport.exportToMediaStore(context, file) : GameSupport.copyToDownloadsFolder(context, file);
                } else {
                    msg = context.getString(2131558500, "the ZIP is not there");
                }
            } catch (Throwable th) {
                msg = GameSupport.describeStorageError(context, th);
            }
        } catch (Throwable th2) {
            msg = th2.getMessage();
            if (msg == null) {
                msg = th2.toString();
            }
        }
        Activity activity = this.activity;
        // Posted through runOnUiThread because the toast and button change must run on the main
        // thread.
        activity.runOnUiThread(new ShowResultRunnable(activity, this.progress, this.button, msg, file));
        return Unit.INSTANCE;
    }
}
