/*
 * Formats an ApplicationExitInfo as its timestamp, process name, pid, reason, status, importance,
 * resident memory in megabytes and description.
 */
package app.ui2;

import android.app.ApplicationExitInfo;

import java.util.Date;

import kotlin.jvm.functions.Function1;

/** One {@link ApplicationExitInfo} as a single log-friendly line. */
public final class ExitInfoFormatter implements Function1<Object, String> {
    @Override public String invoke(Object exitInfo) {
        ApplicationExitInfo x = (ApplicationExitInfo)exitInfo;
        Date when = new Date(x.getTimestamp());
        String name = x.getProcessName();
        int pid = x.getPid();
        int reason = x.getReason();
        int status = x.getStatus();
        int importance = x.getImportance();
        // getRss reports kilobytes, so integer division by 1024 gives truncated megabytes; for
        // example, 150000 kB becomes 146 MB.
        long rssMb = x.getRss() / 1024;
        String desc = x.getDescription();
        // A null description leaves an empty tail instead of the word null.
        if (desc == null) desc = "";
        return when + " " + name + " pid " + pid + ": reason " + reason + " status " + status
            + " importance " + importance + " rss " + rssMb + " MB: " + desc;
    }
}
