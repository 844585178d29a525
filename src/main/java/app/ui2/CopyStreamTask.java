/*
 * Copies one content URI into a local file and reports the outcome through the activity's handler.
 * invoke opens the source, publishes it as activity.activeStream, and copies in 1 MiB reads while
 * activity.running stays true, posting a ProgressUpdate now and then. Once both streams are
 * closed, the result is judged, and InstallCompletionTask is posted last with mode 0.
 */
package app.ui2;

import android.net.Uri;

import com.teltevo.recomp.InstallActivity;
import com.teltevo.recomp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import util.MathUtil;

// Copies the picked file to the target, tracking the open stream so Cancel
// can close it. A canceled, failed or short copy is deleted and the result
// carries the reason.
public final class CopyStreamTask implements Function0 {

    public final InstallActivity activity;

    public final Uri source;

    public final File target;

    /**
     * Zero or negative turns off the short-copy check.
     */
    public final long expectedBytes;

    public CopyStreamTask(InstallActivity installActivity, Uri uri, File file, long expectedBytes) {
        this.activity = installActivity;
        this.source = uri;
        this.target = file;
        this.expectedBytes = expectedBytes;
    }

    @Override
    public final Object invoke() {
        final InstallActivity installActivity = this.activity;
        final Uri uri = this.source;
        final File file = this.target;
        final long expectedBytes = this.expectedBytes;
        int defaultFlag = InstallActivity.DEFAULT_FLAG;
        // Holds the failure or cancel message and is handed to InstallCompletionTask; it stays
        // null when the copy finished in full.
        final Ref.ObjectRef<String> installJob = new Ref.ObjectRef<>();
        try {
            InputStream inputStream = installActivity.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                long copied = 0;
                try {
                    installActivity.activeStream = inputStream;
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[1048576];
                        long lastReported = 0;
                        // running is read before each read, so clearing it stops the copy after
                        // the chunk in hand.
                        while (installActivity.running) {
                            int read = inputStream.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                            copied += read;
                            // With full 1 MiB reads, the first post comes at 9 MiB copied (9437184
                            // > 8388608) and the next at 18 MiB.
                            if (copied - lastReported > 8388608) {
                                installActivity.handler.post(new ProgressUpdate(expectedBytes, installActivity, copied));
                                lastReported = copied;
                            }
                        }
                    } catch (Throwable copyFailure) {
                        try {
                            throw copyFailure;
                        } catch (Throwable closeOutputFailure) {
                            MathUtil.closeSuppressing(fileOutputStream, copyFailure);
                            throw closeOutputFailure;
                        }
                    }
                    MathUtil.closeSuppressing(fileOutputStream, null);
                } catch (Throwable closeInputFailure) {
                    MathUtil.closeSuppressing(inputStream, closeInputFailure);
                    throw closeInputFailure;
                }
                MathUtil.closeSuppressing(inputStream, null);
                // Cancel is checked before size, so a canceled copy reports install_canceled even
                // when it is also short.
                if (!installActivity.running) {
                    file.delete();
                    installJob.element = installActivity.getString(R.string.install_canceled);
                } else if (expectedBytes > 0 && copied < expectedBytes) {
                    file.delete();
                    installJob.element = "Incomplete copy: expected " + expectedBytes + " bytes, got " + copied + " bytes";
                }
            } else {
                // A null stream from the resolver lands in the catch below, and "no stream"
                // becomes the result unless the copy was canceled.
                throw new IllegalStateException("no stream");
            }
        } catch (final Throwable failure) {
            try {
                file.delete();
                // Any failure seen after running was cleared is reported as canceled. Otherwise
                // the result is the exception message, or "copy failed" when that is null.
                String message = !installActivity.running ? installActivity.getString(R.string.install_canceled) : failure.getMessage();
                if (message == null) {
                    message = "copy failed";
                }
                installJob.element = message;
            } catch (Throwable closeStreamFailure) {
                installActivity.activeStream = null;
                throw closeStreamFailure;
            }
        }
        // activeStream is cleared before the completion post, so the finished stream is no longer
        // reachable from the activity.
        installActivity.activeStream = null;
        installActivity.handler.post(new InstallCompletionTask(installActivity, installJob, file, 0));
        return Unit.INSTANCE;
    }
}
