/*
 * Appends one-line event records to a text file in the app's internal files folder and keeps a
 * single .1 backup once the file passes 256 KiB. The log method builds the line outside the lock.
 * Then, under the singleton's lock, it resolves the file, rotates it if needed and appends,
 * swallowing every error so a caller never sees logging fail.
 */
package app.ui2;

import android.content.Context;

import app.prefs.HashStringUtils;
import app.util.Checks;
import files.FileIO;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import util.MathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EventLog {

    public static final EventLog INSTANCE = new EventLog();
    /**
     * Computed once on first use; its value becomes part of the log file name, so every later call
     * reuses the same file name.
     */
    public static final Lazy writer = LazyKt.lazy(new ProcessNameProvider(1));

    /**
     * Cuts a token to 200 characters and turns line breaks and tabs into spaces and double quotes
     * into single ones, so a value can't split the record or close its quotes early.
     */
    public static String sanitize(String str) {
        if (str.length() > 200) {
            str = str.substring(0, 200);
            Checks.checkNotNullExpressionValue(str, "substring(...)");
        }
        return str.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').replace('\"', '\'');
    }

    public static File logFile(Context context) {
        Checks.checkNotNullParameter(context, "context");
        return new File(context.getFilesDir(), HashStringUtils.concat3("events-", (String) writer.getValue(), ".txt"));
    }

    /**
     * Deletes the old .1 copy, then renames the current file to it, or copies with overwrite and
     * deletes when renaming fails; any failure is ignored and logging goes on.
     */
    public static void rotateFile(File f) {
        File old = new File(f.getParentFile(), HashStringUtils.concat(f.getName(), ".1"));
        try {
            old.delete();
            if (!f.renameTo(old)) {
                FileIO.copyTo(f, old, true);
                f.delete();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Append mode creates a missing file; the stream is closed on both paths, and a write error is
     * rethrown after closing.
     */
    public static void appendText(File f, String text) throws IOException {
        FileOutputStream fos = new FileOutputStream(f, true);
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            Checks.checkNotNullExpressionValue(bytes, "getBytes(...)");
            fos.write(bytes);
            fos.flush();
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                MathUtil.closeFinally(fos, t);
            }
        }
        MathUtil.closeFinally(fos, null);
    }

    public void log(Context context, String eventType, Pair... fields) {
        Checks.checkNotNullParameter(context, "context");
        Checks.checkNotNullParameter(fields, "fields");
        StringBuilder sb = new StringBuilder();
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
        Checks.checkNotNullExpressionValue(ts, "format(...)");
        sb.append(ts);
        sb.append(" I ");
        sb.append(sanitize(eventType));
        for (Pair p : fields) {
            String key = (String) p.getFirst();
            String value = (String) p.getSecond();
            sb.append(' ');
            sb.append(sanitize(key));
            sb.append("=\"");
            sb.append(sanitize(value));
            sb.append('\"');
        }
        sb.append('\n');
        String line = sb.toString();
        Checks.checkNotNullExpressionValue(line, "toString(...)");
        try {
            synchronized (this) {
                File f = logFile(context);
                // length() is 0 for a missing file. The check runs before the append, so the file
                // can go one line past 262144 bytes until the next call rotates it.
                if (f.length() > 256 * 1024) {
                    rotateFile(f);
                }
                appendText(f, line);
            }
        } catch (Throwable ignored) {}
    }
}
