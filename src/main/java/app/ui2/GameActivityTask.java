/*
 * Runs one of several activity jobs picked by kind. Kind 0 is a loop that samples CPU load about
 * once a second into the activity's cpuUsagePercent for as long as hwMonitorActive stays true. It
 * keeps baseline counters on the activity between passes, so the first pass only records a
 * baseline and later passes turn the difference into a percentage. Kinds 1 and 2 log a game.end
 * event with a reason and then kill the process. Kind 3 shows a toast. Any other kind starts
 * capture unless the HUD already reports recording.
 */
package app.ui2;

import android.os.SystemClock;

import com.teltevo.recomp.GameActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class GameActivityTask implements Runnable {
    /**
     * Chooses the branch in run; values other than 0 to 3 fall to the capture branch.
     */
    public final int kind;
    public final GameActivity activity;

    public GameActivityTask(GameActivity gameActivity, int i) {
        this.kind = i;
        this.activity = gameActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GameActivity gameActivity = this.activity;
                // The flag is re-read on every pass, so clearing it ends the loop after the
                // current sleep at the latest.
                while (gameActivity.hwMonitorActive) {
                    // System-wide load from /proc/stat; this process's own CPU time is only used when that fails.
                    boolean sampled = false;
                    try {
                        File statFile = new File("/proc/stat");
                        if (statFile.exists()) {
                            // Only the first line is needed, the aggregate "cpu" row, so the
                            // reader is closed right after one readLine.
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(statFile), Charsets.UTF_8), 8192);
                            String readLine;
                            try {
                                readLine = bufferedReader.readLine();
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    CloseableKt.closeFinally(bufferedReader, th);
                                    throw th2;
                                }
                            }
                            CloseableKt.closeFinally(bufferedReader, null);
                            // The trailing space excludes per-core rows such as "cpu0", leaving
                            // only the aggregate row.
                            if (readLine != null && StringsKt.startsWith(readLine, "cpu ", false)) {
                                Pattern pattern = Pattern.compile("\\s+");
                                Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                                Matcher matcher = pattern.matcher(readLine);
                                // Splitting on runs of whitespace absorbs the double space after
                                // "cpu"; with no whitespace at all the whole line becomes one
                                // part, which then fails the size check.
                                List parts = !matcher.find() ? CollectionsKt.listOf(readLine.toString()) : null;
                                if (parts == null) {
                                    ArrayList arrayList = new ArrayList(10);
                                    int i = 0;
                                    do {
                                        arrayList.add(readLine.subSequence(i, matcher.start()).toString());
                                        i = matcher.end();
                                    } while (matcher.find());
                                    arrayList.add(readLine.subSequence(i, readLine.length()).toString());
                                    parts = arrayList;
                                }
                                // parts[0] is the "cpu" label, so five parts guarantee user, nice,
                                // system and idle; iowait is optional and counts as zero when
                                // absent.
                                if (parts.size() >= 5) {
                                    long user = Long.parseLong((String) parts.get(1));
                                    long nice = Long.parseLong((String) parts.get(2));
                                    long system = Long.parseLong((String) parts.get(3));
                                    long idle = Long.parseLong((String) parts.get(4));
                                    long iowait = parts.size() > 5 ? Long.parseLong((String) parts.get(5)) : 0L;
                                    long total = user + nice + system + idle + iowait;
                                    long idleTotal = idle + iowait;
                                    long j = gameActivity.lastCpuTotal;
                                    // A zero lastCpuTotal means no baseline yet, and requiring
                                    // total to grow keeps totalDiff above zero for the division.
                                    // Example: previous total 1000 and idle 800, now total 1200
                                    // and idle 950, gives busy 200 minus 150 equals 50 of 200, or
                                    // 25 percent.
                                    if (j > 0 && total > j) {
                                        long totalDiff = total - j;
                                        long idleDiff = idleTotal - gameActivity.lastCpuIdle;
                                        gameActivity.cpuUsagePercent = (((float) (totalDiff - idleDiff)) / ((float) totalDiff)) * 100.0f;
                                    }
                                    gameActivity.lastCpuTotal = total;
                                    gameActivity.lastCpuIdle = idleTotal;
                                    // Any parse or read exception before this point leaves sampled
                                    // false, so the per-process fallback runs instead.
                                    sampled = true;
                                }
                            }
                        }
                    } catch (Exception unused) {
                    }
                    if (!sampled) {
                        try {
                            File procStat = new File("/proc/self/stat");
                            if (procStat.exists()) {
                                String stat = StringsKt.trim((CharSequence) FilesKt.readText(procStat, Charsets.UTF_8)).toString();
                                // The process name in parentheses may itself contain spaces or
                                // parentheses, so fields are located from the last ')'.
                                int rp = StringsKt.lastIndexOf(stat, ')', StringsKt.getLastIndex(stat), false);
                                if (rp > 0) {
                                    // Skipping ") " makes index 0 the state field, so indexes 11
                                    // and 12 are the process's user and system CPU ticks.
                                    String fields = stat.substring(rp + 2);
                                    Intrinsics.checkNotNullExpressionValue(fields, "substring(...)");
                                    List parts2 = StringsKt.split(fields, new String[]{" "}, false, 0);
                                    long cpuTicks = Long.parseLong((String) parts2.get(11)) + Long.parseLong((String) parts2.get(12));
                                    long nowMs = SystemClock.elapsedRealtime();
                                    long j2 = gameActivity.lastProcessSampleTime;
                                    if (j2 > 0 && nowMs > j2) {
                                        long elapsedMs = nowMs - j2;
                                        // Multiplying by 10 converts ticks to milliseconds at 100
                                        // ticks per second.
                                        long cpuMs = (cpuTicks - gameActivity.lastProcessCpuTicks) * 10;
                                        int procs = Runtime.getRuntime().availableProcessors();
                                        if (procs < 1) {
                                            procs = 1;
                                        }
                                        // Load is spread over every core and clamped to 0 to 100.
                                        // Example: 50 ticks, or 500 ms, over 1000 ms on 4 cores
                                        // gives 500 / 4000, which is 12.5 percent.
                                        gameActivity.cpuUsagePercent = RangesKt.coerceIn(((float) cpuMs / (elapsedMs * procs)) * 100.0f, 0.0f, 100.0f);
                                    }
                                    gameActivity.lastProcessCpuTicks = cpuTicks;
                                    gameActivity.lastProcessSampleTime = nowMs;
                                } else {
                                    // -1 marks the load as unavailable when the stat line has no
                                    // usable ')'.
                                    gameActivity.cpuUsagePercent = -1.0f;
                                }
                            } else {
                                gameActivity.cpuUsagePercent = -1.0f;
                            }
                        } catch (Exception unused2) {
                            gameActivity.cpuUsagePercent = -1.0f;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException unused3) {
                        // Interruption ends the monitor thread instead of continuing the loop.
                        return;
                    }
                }
                return;
            case 1:
                int i2 = GameActivity.NO_FLAGS;
                EventLog eventLog = EventLog.INSTANCE;
                Pair[] pairArr = {new Pair("why", "failed-start")};
                // The event is logged before killProcess, because nothing after the kill runs.
                eventLog.log(this.activity, "game.end", pairArr);
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            case 2:
                int i3 = GameActivity.NO_FLAGS;
                EventLog eventLog2 = EventLog.INSTANCE;
                Pair[] pairArr2 = {new Pair("why", "quit")};
                eventLog2.log(this.activity, "game.end", pairArr2);
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            case 3:
                int i4 = GameActivity.NO_FLAGS;
                // The resource string is formatted with "zip" as its single argument.
                String msg = this.activity.getString(2131558462, new Object[]{"zip"});
                Intrinsics.checkNotNullExpressionValue(msg, "getString(...)");
                this.activity.showToast(msg);
                return;
            default:
                GameActivity gameActivity2 = this.activity;
                int i5 = GameActivity.NO_FLAGS;
                // toggleCapture is skipped while already recording, since toggling would stop the
                // running capture.
                if (!gameActivity2.getHudController().recording) {
                    gameActivity2.toggleCapture();
                    return;
                }
                return;
        }
    }
}
