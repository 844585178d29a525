package app.ui2;

import android.os.Build;

import com.teltevo.recomp.PES17Application;

import files.FileIO;
import kotlin.Pair;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash capture. Writes a report with the time, device, crashing thread, the
 * tail of the event trail and the stack trace as the latest crash and into the
 * crash history, logs a "crash" event, then chains to the previously installed
 * handler.
 */
public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    public final PES17Application application;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * defaultHandler may be null, in which case nothing runs after the report.
     */
    public CrashReportHandler(PES17Application application, Thread.UncaughtExceptionHandler defaultHandler) {
        this.application = application;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        final PES17Application app = application;
        // All reporting shares one try, so a failure while writing the report never stops the call
        // to the previous handler.
        try {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            StringBuilder report = new StringBuilder();
            report.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                    .append('\n').append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append(", Android ").append(Build.VERSION.RELEASE).append(" (API ")
                    .append(Build.VERSION.SDK_INT).append(')')
                    .append("\nthread: ")
                    .append(thread.getName()).append("\nwhat it was doing: ");
            String trail = "";
            // A missing or unreadable event log leaves the trail empty; the report is still
            // written.
            try {
                File log = EventLog.logFile(app);
                if (log.exists()) {
                    String raw = FileIO.readText(log);
                    if (raw.length() > 65536) {
                        raw = "…\n" + StringsKt.takeLast(raw, 65536);
                    }
                    trail = raw;
                }
            } catch (Throwable ignored) { }
            report.append(StringsKt.trim((CharSequence) StringsKt.takeLast(trail, 4000)).toString()).append("\n\n").append(sw.toString());
            String text = report.toString();
            // Persist the crash as the latest report and add it to the crash history.
            FileIO.writeText(new File(app.getFilesDir(), CrashLog.lastCrashFileName()), text);
            CrashLog.saveCrashReport(app, text);
            // Removing the seen marker makes readPendingCrash return this new report.
            new File(app.getFilesDir(), CrashLog.seenMarkerFileName()).delete();
            EventLog.INSTANCE.log(app, "crash",
                    new Pair("thread", thread.getName()),
                    new Pair("exception", throwable.toString()));
        } catch (Throwable ignored) { }
        // Reached even when reporting failed.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
    }
}
