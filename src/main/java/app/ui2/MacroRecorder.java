/*
 * Records and replays input macros as plain-text files in a macros folder. startRecording clears
 * the shared buffers and sets the time origin, recordEvent appends only changed device states with
 * times relative to that origin, and saveRecording stops recording and writes the events to disk.
 * play reads a file back, works out the playback length and the set of devices used, and hands
 * them to a background thread; sendInput forwards one state to the native pad or touch entry
 * point. The recorded list's lock keeps startRecording, recordEvent and saveRecording apart, while
 * the volatile flags are read without it.
 */
package app.ui2;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.teltevo.recomp.NativeBridge;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.LongRef;
import util.MathUtil;
import files.FileIO;
import app.util.Checks;
import text.NumberParsing;
import text.StringChecks;
import text.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class MacroRecorder {
    /**
     * Elapsed-realtime value taken at startRecording; event times and the saved duration are
     * measured from it.
     */
    public static long startTime;
    /**
     * Set by startRecording and cleared by saveRecording; recordEvent does nothing while it is
     * false.
     */
    public static volatile boolean recording;
    /**
     * Set true by play just before the player thread starts; play refuses a second macro while it
     * is true, and waitWhilePlaying polls it.
     */
    public static volatile boolean playing;
    public static volatile Thread playerThread;
    /**
     * Events of the current recording in arrival order; also the lock shared by startRecording,
     * recordEvent and saveRecording.
     */
    public static final ArrayList recordedEvents = new ArrayList<>();
    // Last recorded state per input device, used to skip unchanged repeats.
    public static final MacroEvent[] lastEvents = new MacroEvent[5];

    /**
     * Prefers the app's external files directory and falls back to internal storage when that is
     * unavailable; mkdirs runs on every call and its result is not checked.
     */
    public static File macroDir(Context context) {
        Checks.checkParameterIsNotNull(context, "context");
        File it = context.getExternalFilesDir(null);
        File base = it != null ? it : context.getFilesDir();
        File dir = new File(base, "macros");
        dir.mkdirs();
        return dir;
    }

    public static List listMacros(Context context) {
        Checks.checkParameterIsNotNull(context, "context");
        // Lists the files accepted by FileNameFilter mode 6 and returns their names without the
        // .macro extension, sorted; if listFiles returns null the result is an empty list.
        File[] files = macroDir(context).listFiles(new FileNameFilter(6));
        List list;
        if (files != null) {
            ArrayList names = new ArrayList<>(files.length);
            for (File file : files) {
                String name = file.getName();
                Checks.checkExpressionValueIsNotNull(name, "getName(...)");
                names.add(StringChecks.removeSuffix(name, ".macro"));
            }
            list = CollectionsKt.sorted(names);
        } else {
            list = CollectionsKt.emptyList();
        }
        return list;
    }

    public static boolean play(Context context, String name, int loops, Function1 onDone) {
        Checks.checkParameterIsNotNull(context, "context");
        Checks.checkParameterIsNotNull(name, "name");
        Checks.checkParameterIsNotNull(onDone, "onDone");
        // Only one playback runs at a time; a second call while playing returns false without
        // calling onDone.
        if (playing) {
            return false;
        }
        // The name is sanitized the same way saveRecording does, so a macro saved as "my macro" is
        // found again as my_macro.macro.
        File file = new File(macroDir(context), sanitizeName(name).concat(".macro"));
        if (!file.isFile()) {
            onDone.invoke("no macro named ".concat(sanitizeName(name)));
            return false;
        }
        ArrayList list = new ArrayList<>();
        LongRef endTime = new LongRef();
        try {
            for (String line : (List<String>) FileIO.readLines(file)) {
                // A "# end" line sets the recorded duration, with 0 when its number does not
                // parse; like every line starting with #, including the header, it is then skipped
                // as an event.
                if (StringUtils.startsWith(line, "# end ")) {
                    Long end = NumberParsing.parseLongOrNull(StringChecks.trim(StringChecks.removePrefix(line, "# end ")).toString());
                    endTime.element = end != null ? end.longValue() : 0L;
                }
                if (!StringChecks.isBlank(line) && !StringUtils.startsWith(line, "#")) {
                    // Event lines hold time, pad, three states and four axes, in the order
                    // saveRecording writes them; a split giving fewer than nine parts is skipped,
                    // while a malformed number throws and ends the whole read.
                    List parts = StringChecks.split(StringChecks.trim(line).toString(), new char[]{' '}, 0, 6);
                    if (parts.size() >= 9) {
                        list.add(new MacroEvent(Long.parseLong((String) parts.get(0)), Integer.parseInt((String) parts.get(1)),
                                Integer.parseInt((String) parts.get(2)), Integer.parseInt((String) parts.get(3)),
                                Integer.parseInt((String) parts.get(4)), Float.parseFloat((String) parts.get(5)),
                                Float.parseFloat((String) parts.get(6)), Float.parseFloat((String) parts.get(7)),
                                Float.parseFloat((String) parts.get(8))));
                    }
                }
            }
        } catch (Throwable e) {
            // Read or parse errors are reported through onDone instead of being thrown.
            onDone.invoke("could not read " + file.getName() + ": " + e.getMessage());
            return false;
        }
        if (list.isEmpty()) {
            onDone.invoke(file.getName() + " has no events");
            return false;
        }
        // Playback lasts at least until the last event.
        if (endTime.element < ((MacroEvent) CollectionsKt.last(list)).time) {
            endTime.element = ((MacroEvent) CollectionsKt.last(list)).time;
        }
        // Collects the distinct devices the macro uses; the player thread receives this set
        // together with the events, loop count, end time and callback.
        ArrayList pads = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (MacroEvent event : (ArrayList<MacroEvent>) list) {
            pads.add(Integer.valueOf(event.pad));
        }
        Set padSet = CollectionsKt.toSet(pads);
        // playing is raised before the thread starts so that a concurrent play call sees it; the
        // thread is a daemon, so it does not keep the process alive.
        playing = true;
        Thread thread = new Thread(new DeferredTask(padSet, loops, list, endTime, onDone), "pes17-macro");
        playerThread = thread;
        thread.setDaemon(true);
        thread.start();
        Log.i("PES17.Macro", "playing " + file.getName() + ": " + list.size() + " events, " + endTime.element + " ms, loops=" + loops);
        return true;
    }

    public static void recordEvent(int pad, int state0, int state1, int state2, float axis0, float axis1, float axis2, float axis3) {
        // Calls made outside a recording, or with a pad outside 0 to 4, are dropped.
        if (recording && pad >= 0 && pad < 5) {
            ArrayList list = recordedEvents;
            synchronized (list) {
                MacroEvent[] last = lastEvents;
                MacroEvent previous = last[pad];
                // Only changes of a device's state are recorded.
                if (previous == null || previous.state0 != state0 || previous.state1 != state1 || previous.state2 != state2
                        || previous.axis0 != axis0 || previous.axis1 != axis1 || previous.axis2 != axis2
                        || previous.axis3 != axis3) {
                    // The new event goes both into the list and into the device's last-state slot,
                    // with its time in milliseconds since startRecording.
                    list.add(last[pad] = new MacroEvent(SystemClock.elapsedRealtime() - startTime, pad, state0, state1, state2,
                            axis0, axis1, axis2, axis3));
                    return;
                }
            }
            return;
        }
    }

    /**
     * Trims the name, uses last when nothing remains, and turns every character other than a
     * letter, digit, hyphen or underscore into an underscore; for example " my macro! " becomes
     * my_macro_.
     */
    public static String sanitizeName(String name) {
        String trim = StringChecks.trim(name).toString();
        if (trim.length() == 0) {
            trim = "last";
        }
        ArrayList chars = new ArrayList<>(trim.length());
        for (int i = 0; i < trim.length(); i++) {
            char c = trim.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_') {
                c = '_';
            }
            chars.add(Character.valueOf(c));
        }
        // A limit of -1 joins all characters, with no separator and no truncation.
        return CollectionsKt.joinToString(chars, "", "", "", -1, "...", null);
    }

    public static void sendInput(int pad, int state0, int state1, int state2, float axis0, float axis1, float axis2, float axis3) {
        // Device 4 is the touch screen; the others are pads.
        if (pad == 4) {
            NativeBridge.INSTANCE.nativeTouchState(state0, state1, state2, axis0, axis1, axis2, axis3);
        } else {
            NativeBridge.INSTANCE.nativePadState(pad, state0, state1, state2, axis0, axis1, axis2, axis3);
        }
    }

    /**
     * Sleeps in steps of at most 50 ms until playing turns false, then returns false; returns true
     * if the elapsed-realtime deadline passes first, so with 120 ms left it sleeps 50, 50 and 20
     * ms. An interrupt returns whether playback is still running.
     */
    public static boolean waitWhilePlaying(long deadline) {
        while (playing) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                return true;
            }
            try {
                Thread.sleep(Math.min(remaining, (long) 50));
            } catch (InterruptedException unused) {
                return playing;
            }
        }
        return false;
    }

    /**
     * The reset happens under the list lock, so recordEvent never mixes old events or old device
     * states with the new time origin.
     */
    public static void startRecording() {
        ArrayList list = recordedEvents;
        synchronized (list) {
            list.clear();
            MacroEvent[] last = lastEvents;
            Arrays.fill(last, 0, last.length, null);
            startTime = SystemClock.elapsedRealtime();
            recording = true;
        }
        Log.i("PES17.Macro", "recording started");
    }

    public static int saveRecording(Context context, String name) {
        try {
            Checks.checkParameterIsNotNull(context, "context");
            ArrayList list = recordedEvents;
            ArrayList snapshot;
            long duration;
            synchronized (list) {
                // Recording stops and the list is copied under the lock, so events arriving after
                // this point are not written.
                recording = false;
                snapshot = new ArrayList<>(list);
                duration = SystemClock.elapsedRealtime() - startTime;
            }
            // An empty recording writes no file and returns -1; otherwise the return value is the
            // number of events written.
            if (snapshot.isEmpty()) {
                return -1;
            }
            // An existing macro with the same sanitized name is overwritten, because
            // FileOutputStream truncates the file.
            File file = new File(macroDir(context), sanitizeName(name).concat(".macro"));
            Charset charset = StandardCharsets.UTF_8;
            OutputStreamWriter outputWriter = new OutputStreamWriter(new FileOutputStream(file), charset);
            Writer writer = new BufferedWriter(outputWriter, 8192);
            try {
                // The header and the end line start with #, so play skips both as events; play
                // reads the duration back from the end line.
                writer.write("# pes17-macro v1, " + snapshot.size() + " events, " + duration + " ms\n");
                for (MacroEvent event : (ArrayList<MacroEvent>) snapshot) {
                    writer.write(event.time + " " + event.pad + " " + event.state0 + " " + event.state1 + " " + event.state2
                            + " " + event.axis0 + " " + event.axis1 + " " + event.axis2 + " " + event.axis3 + "\n");
                }
                writer.write("# end " + duration + "\n");
            } catch (Throwable e) {
                // On a write failure the writer is closed with the error attached and the error is
                // rethrown; on success it is closed normally below.
                try {
                    throw e;
                } finally {
                    MathUtil.closeFinally(writer, e);
                }
            }
            MathUtil.closeFinally(writer, null);
            Log.i("PES17.Macro", "recorded " + snapshot.size() + " events to " + file.getName());
            return snapshot.size();
        } catch (Throwable thrown) {
            // Any failure, including I/O errors, leaves the method unchecked through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
