package app.ui2;

import android.content.Context;

import app.prefs.HashStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EventLog {

    public static final EventLog INSTANCE = new EventLog();
    public static final V.d_2 writer = new V.d_2(new ProcessNameProvider(1));

    /**
     * Input over 200 chars is cut to its first 200 before the character replacements run. This
     * bounds each field of a record line.
     */
    public static String sanitize(String str) {
        if (str.length() > 200) {
            str = str.substring(0, 200);
            h0.c.d(str, "substring(...)");
        }
        return p0.o_2.Q(p0.o_2.Q(p0.o_2.Q(p0.o_2.Q(str, '\n', ' '), '\r', ' '), '\t', ' '), '\"', '\'');
    }

    /**
     * The file name is "events-" + writer's value + ".txt", so different writer values write to
     * separate files.
     */
    public static File logFile(Context context) {
        h0.c.e(context, "context");
        return new File(context.getFilesDir(), HashStringUtils.concat3("events-", (String) writer.a(), ".txt"));
    }

    /**
     * Only one older generation is kept: any earlier ".1" file is deleted first. Errors are
     * swallowed, so the append that follows still runs.
     */
    public static void rotateFile(File f) {
        File old = new File(f.getParentFile(), HashStringUtils.concat(f.getName(), ".1"));
        try {
            old.delete();
            if (!f.renameTo(old)) {
                e0.m_2.M(f, old, true);
                f.delete();
            }
        } catch (Throwable ignored) {}
    }

    public static void appendText(File f, String text) throws IOException {
        FileOutputStream fos = new FileOutputStream(f, true);
        try {
            byte[] bytes = text.getBytes(p0.a_2.a);
            h0.c.d(bytes, "getBytes(...)");
            fos.write(bytes);
            fos.flush();
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                W.j_2.h(fos, t);
            }
        }
        W.j_2.h(fos, null);
    }

    public void log(Context context, String eventType, V.a_2... fields) {
        h0.c.e(context, "context");
        h0.c.e(fields, "fields");
        StringBuilder sb = new StringBuilder();
        // A new SimpleDateFormat per call, because the class is not thread-safe. Locale.US keeps
        // the digits ASCII on any device locale.
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
        h0.c.d(ts, "format(...)");
        sb.append(ts);
        sb.append(" I ");
        sb.append(sanitize(eventType));
        for (V.a_2 p : fields) {
            String key = (String) p.a;
            String value = (String) p.b;
            sb.append(' ');
            sb.append(sanitize(key));
            sb.append("=\"");
            sb.append(sanitize(value));
            sb.append('\"');
        }
        sb.append('\n');
        String line = sb.toString();
        h0.c.d(line, "toString(...)");
        // Logging errors are swallowed, so logging never throws into the caller.
        try {
            // The size check, rotation and append share one lock, so two threads cannot rotate
            // twice or interleave lines. Once the file is over 256 KiB (262144 bytes), the next
            // line goes to a fresh file.
            synchronized (this) {
                File f = logFile(context);
                if (f.length() > 256 * 1024) {
                    rotateFile(f);
                }
                appendText(f, line);
            }
        } catch (Throwable ignored) {}
    }
}
