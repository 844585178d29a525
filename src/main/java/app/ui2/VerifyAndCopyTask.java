/*
 * Installs a set of files only after the source document matches one fixed digest. invoke first
 * streams the whole source through SHA-256 and compares the joined digest text with a constant.
 * Only on a match does it walk the entries and copy each one into targetDir while activity.running
 * holds, publishing each open stream as activity.activeStream. Progress posts carry a byte count
 * for the whole install. The outcome message travels in a Ref holder to InstallCompletionTask,
 * which is posted with mode 1 after activeStream is cleared.
 */
package app.ui2;

import com.teltevo.recomp.InstallActivity;
import com.teltevo.recomp.R;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import app.util.Checks;
import app.storage.DocumentEntry;
import util.MathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

// Checks the source's SHA-256 against the expected release, then copies each
// entry through a ".part" file that is renamed into place. Entries already
// present with the right size are skipped.
public final class VerifyAndCopyTask implements Function0 {

    public final InstallActivity activity;

    public final DocumentEntry source;

    public final ArrayList entries;

    public final File targetDir;

    /**
     * Used only to turn the running byte count into a percent; zero or less gives 0.
     */
    public final long totalBytes;

    public VerifyAndCopyTask(InstallActivity installActivity, DocumentEntry documentEntry, ArrayList arrayList, File file, long totalBytes) {
        this.activity = installActivity;
        this.source = documentEntry;
        this.entries = arrayList;
        this.targetDir = file;
        this.totalBytes = totalBytes;
    }

    @Override
    public final Object invoke() {
        final InstallActivity activity = this.activity;
        final DocumentEntry documentEntry = this.source;
        final ArrayList arrayList = this.entries;
        final File file = this.targetDir;
        final long totalBytes = this.totalBytes;
        int defaultFlag = InstallActivity.DEFAULT_FLAG;
        // Holds the failure or cancel message. It stays null when the loop reaches the end of the
        // entries with no failure.
        final Ref.ObjectRef<String> installJob = new Ref.ObjectRef<>();
        try {
            // The whole source is hashed before any entry is touched, so a mismatch leaves
            // targetDir unchanged.
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            InputStream inputStream = activity.getContentResolver().openInputStream(documentEntry.uri);
            // A null stream throws here and ends in the outer catch, whose message becomes the
            // result.
            Checks.checkNotNull(inputStream);
            try {
                byte[] buffer = new byte[1048576];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    instance.update(buffer, 0, read);
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } catch (Throwable closeInputFailure) {
                    MathUtil.closeSuppressing(inputStream, e);
                    throw closeInputFailure;
                }
            }
            MathUtil.closeSuppressing(inputStream, null);
            byte[] digest = instance.digest();
            Checks.checkNotNullExpressionValue(digest, "digest(...)");
            // Each digest byte is converted by Transform(6) and the pieces are joined with no
            // separator. A limit of -1 means the text is never truncated.
            String joinToString = ArraysKt.joinToString(digest, "", "", "", -1, "...", new Transform(6));
            // Case is ignored. On a mismatch the result is install_failed and no entry is copied.
            if (!joinToString.equalsIgnoreCase("18d1e93ee219bd590b2558b6004b05785a36e3bcb01219ef0bccb4bab3552c5d")) {
                installJob.element = activity.getString(R.string.install_failed);
            } else {
                long copied = 0;
                Iterator it = arrayList.iterator();
                while (true) {
                    // running is checked per entry as well as per chunk, so a cancel between
                    // entries stops before the next one opens.
                    if (it.hasNext() && activity.running) {
                        DocumentEntry entry = (DocumentEntry) it.next();
                        String name = entry.name();
                        // An entry without a name is skipped and adds nothing to copied.
                        if (name != null) {
                            File file2 = new File(file, name);
                            // A file already at the target with exactly the entry's size counts as
                            // copied without reading the source, so progress still reflects it.
                            if (file2.isFile() && file2.length() == entry.size()) {
                                copied += entry.size();
                            } else {
                                // The copy is written to name.part and takes its final name only
                                // after its length matches, so a partial copy never sits under the
                                // real name.
                                final File partFile = new File(file, name + ".part");
                                InputStream entryStream = activity.getContentResolver().openInputStream(entry.uri);
                                Checks.checkNotNull(entryStream);
                                try {
                                    activity.activeStream = entryStream;
                                    final FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                                    try {
                                        // Copy buffer of 4 MiB, four times the hashing buffer.
                                        byte[] chunk = new byte[4194304];
                                        long lastReported = 0;
                                        while (activity.running) {
                                            int read = entryStream.read(chunk);
                                            if (read <= 0) {
                                                break;
                                            }
                                            fileOutputStream.write(chunk, 0, read);
                                            copied += read;
                                            // lastReported restarts at 0 for each entry while
                                            // copied is cumulative, so once more than 16 MiB is
                                            // counted, the first chunk of each later entry posts
                                            // at once. Example: copied 20 MiB with totalBytes 200
                                            // MiB gives percent 10.
                                            if (copied - lastReported > 16777216) {
                                                // Percent of the whole install, not of this entry.
                                                int percent = totalBytes > 0 ? (int) ((100 * copied) / totalBytes) : 0;
                                                activity.handler.post(new InstallProgressUpdate(activity, totalBytes, copied, name, percent));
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
                                } catch (Throwable entryFailure) {
                                    MathUtil.closeSuppressing(entryStream, entryFailure);
                                    throw entryFailure;
                                }
                                MathUtil.closeSuppressing(entryStream, null);
                                // Cancel or a length mismatch deletes the .part file and stops the
                                // whole loop. The message is set here only while still running;
                                // the cancel text is set after the loop.
                                if (!activity.running || partFile.length() != entry.size()) {
                                    partFile.delete();
                                    if (activity.running) {
                                        installJob.element = "could not write " + name;
                                    }
                                    break;
                                }
                                // The rename failing also records a per-entry message.
                                if (!partFile.renameTo(file2)) {
                                    partFile.delete();
                                    installJob.element = "could not write " + name;
                                    break;
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
                // The cancel message is set only when no per-entry message was recorded first.
                if (installJob.element == null && !activity.running) {
                    installJob.element = activity.getString(R.string.install_canceled);
                }
            }
        } catch (final Throwable failure) {
            try {
                // A failure seen after running was cleared is reported as canceled. Otherwise the
                // result is the exception message, or "copy failed" when it has none.
                String message = !activity.running ? activity.getString(R.string.install_canceled) : failure.getMessage();
                if (message == null) {
                    message = "copy failed";
                }
                installJob.element = message;
            } catch (Throwable closeStreamFailure) {
                activity.activeStream = null;
                throw closeStreamFailure;
            }
        }
        // Cleared before the completion post, which gets mode 1 where the single-file copy uses 0.
        activity.activeStream = null;
        activity.handler.post(new InstallCompletionTask(activity, installJob, file, 1));
        return Unit.INSTANCE;
    }
}
