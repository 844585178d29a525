package com.teltevo.recomp;

import app.ui2.CrashLog;
import app.ui2.CrashReportHandler;
import app.ui2.EventLog;
import app.ui2.GameSupport;
import app.ui2.ProcessNameProvider;

import android.app.Application;
import android.os.Build;

import files.FileIO;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

public final class PES17Application extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        // Install our uncaught-exception handler first so a crash inside the rest of this
        // method is still caught.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this, previous));

        // Rotate the event log and record this process run in it.
        final EventLog eventLog = EventLog.INSTANCE;
        final String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
        final String header = "===== new run " + now + " pid=" + android.os.Process.myPid()
                + " app=0.3.0-patches (pes2018) code=18 build=pes2018 device=" + Build.MANUFACTURER + " " + Build.MODEL
                + " android=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + " =====\n";
        try {
            synchronized (eventLog) {
                final File file = EventLog.logFile(this);
                if (file.length() > 0L) {
                    EventLog.rotateFile(file);
                }
                EventLog.appendText(file, header);
            }
        } catch (final Throwable e) { /* logging is best effort */ }
        CrashLog.logTrail(this, "app: process started");

        GameSupport.appContext = getApplicationContext();
        String processName = "";
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                processName = getProcessName();
            } else {
                processName = StringsKt.trim(FileIO.readText(new File("/proc/self/cmdline")), '\u0000');
            }
        } catch (final Throwable e) { /* fall back to the empty process name */ }
        if (!StringsKt.endsWith(processName, ":game", false)) {
            // Main process only: stall watch and the background patch-recover thread.
            GameSupport.startStallWatch(this);
            ThreadsKt.thread(true, true, null, "patch-recover", -1, new ProcessNameProvider(3));
        }
    }


}
