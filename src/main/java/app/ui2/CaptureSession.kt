/*
 * Records a performance capture and, when it stops, writes a folder of diagnostic files. While
 * recording, sampleStats pulls eight floats from the native engine on each call, folds fps and
 * frame time into running minimum, peak and sum, and appends one CSV row with battery temperature,
 * thermal status and free RAM. stopCapture clears the recording flag, takes a last sample, builds
 * a timestamped folder name, saves the macro, then either hands a PixelCopy screenshot request to
 * the finisher's listener or invokes the finisher directly with null. finishCapture writes stats,
 * logs, exit reasons, engine and display reports and a summary, and relies on startTimeMs,
 * logOffset, logStartMs and startWallMs having been set when the capture began.
 */
package app.ui2

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.PixelCopy
import android.view.SurfaceView
import app.container.ExitReasons
import app.hud.HudRefresher
import com.teltevo.recomp.NativeBridge
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Capture mode: samples engine and device stats while recording and, on stop, gathers
 * the game log, logcat, exit reasons, the display and the settings in force into a
 * capture folder.
 */
class CaptureSession(@JvmField val activity: Activity, val settings: GameSettings) {

    /**
     * stopCapture returns at once unless this is true and clears it first, so a second stop call
     * does nothing; volatile makes a write on one thread visible to the others.
     */
    @JvmField @Volatile var recording = false
    @JvmField @Volatile var stopping = false

    // where game.log stood when the capture started, so the stop can tell this run's
    // lines from older ones, even when the log rolled over mid-capture
    var startTimeMs = 0L
    /**
     * Byte length of game.log at the start; finishCapture treats the bytes from this offset on as
     * this run's lines.
     */
    var logOffset = 0L
    /**
     * Compared with game.log's lastModified at the stop; a file older than this is taken as
     * replaced, so the offset no longer applies.
     */
    var logStartMs = 0L
    /**
     * Wall-clock start, used only for the folder timestamp, while startTimeMs is the
     * elapsedRealtime base for t_ms and the duration.
     */
    var startWallMs = 0L
    @JvmField var outputFile: File? = null
    var surfaceView: SurfaceView? = null

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so captures then go
     * under the internal files directory.
     */
    @JvmField val captureRoot: File = activity.getExternalFilesDir(null) ?: activity.filesDir

    /**
     * Reused for every sample; sampleStats reads index 0 as fps, 1 to 3 as texture MB, width and
     * height, and 4 as frame ms, while 5 to 7 are not read here.
     */
    val statsBuffer = FloatArray(8)
    /**
     * The column order must match the appends in sampleStats.
     */
    val statsCsv = StringBuilder("t_ms,fps,frame_ms,texture_mb,width,height,battery_c,thermal,ram_free_mb\n")

    var sampleCount = 0
    var fpsSum = 0.0
    /**
     * Starts at Float.MAX_VALUE so the first positive fps replaces it; if no sample ever has
     * positive fps, finishCapture prints 0 instead.
     */
    var minFps = Float.MAX_VALUE
    var peakFps = 0f
    var worstFrameMs = 0f
    /**
     * Written as the start-of-capture section of engine.txt, beside the report taken at the stop.
     */
    var engineStartReport = ""

    /**
     * Main-thread handler: the PixelCopy result is delivered on it, and hudRefresher callbacks are
     * removed from it at the stop.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    var pendingCount = 0
    val hudRefresher = HudRefresher(1, this)

    // leaves a capture_request marker file in the capture root
    fun requestCapture() {
        // Any failure is swallowed, so a storage error never interrupts the stop.
        try { File(captureRoot, "capture_request").writeText("1") } catch (_: Throwable) {}
    }

    /** One stats line, mostly from the engine, plus battery and the OS view of the RAM. */
    fun sampleStats() {
        val buf = statsBuffer
        // No row is added and sampleCount stays unchanged when the native library is not loaded or
        // nativeStats throws.
        if (!NativeBridge.isLoaded) return
        @Suppress("TooGenericExceptionCaught")
        try { NativeBridge.nativeStats(buf) } catch (_: Throwable) { return }
        val fps = buf[0]
        val frameMs = buf[4]
        sampleCount++
        if (fps > 0f) {
            minFps = minOf(minFps, fps)
            peakFps = maxOf(peakFps, fps)
            fpsSum += fps
        }
        worstFrameMs = maxOf(worstFrameMs, frameMs)
        // Measured on elapsedRealtime, so wall-clock changes during the capture do not skew t_ms.
        val t = SystemClock.elapsedRealtime() - startTimeMs
        statsCsv.append("$t,%.1f,%.1f,".format(Locale.US, fps, frameMs))
        statsCsv.append("${buf[1].toInt()},${buf[2].toInt()},${buf[3].toInt()},")
        // registerReceiver with a null receiver just returns the sticky battery intent; the
        // temperature extra is in tenths of a degree, so 315 becomes 31.5, and a missing intent
        // gives 0.0.
        val batterySticky = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val tempC = (batterySticky?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10f
        // The thermal column is -1 below API 29, where currentThermalStatus does not exist.
        val thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (activity.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
        } else {
            -1
        }
        val mem = ActivityManager.MemoryInfo()
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(mem)
        // Shifting right by 20 turns bytes into MiB, so 3221225472 bytes of free memory is written
        // as 3072.
        statsCsv.append("%.1f,%d,%d\n".format(Locale.US, tempC, thermalStatus, mem.availMem shr 20))
    }

    fun stopCapture(surface: SurfaceView, macroName: String, whatWentWrong: String, restartGame: Function2<Any?, Any?, Any?>) {
        if (!recording) return
        recording = false
        // Stops further refresher posts before the final sample, so no sample lands after the
        // stop.
        mainHandler.removeCallbacks(hudRefresher)
        sampleStats()
        surfaceView = null
        requestCapture()

        // The stamp comes from startWallMs, so the folder is named for when the capture began, not
        // when it ended.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(startWallMs))
        // only letters, digits, '-' and '_' make it into the folder name
        val safeName = macroName.trim().map { if (it.isLetterOrDigit()) it else if (it == '-' || it == '_') it else '_' }
            .joinToString("").ifEmpty { "capture" }
        // Trimmed names keep only letters, digits, '-' and '_', so " my run!" becomes "my_run_"; a
        // blank name falls back to "capture".
        val dir = File(captureRoot, "captures/$stamp-$safeName")
        // A negative count from saveRecording is reported as 0.
        val eventCount = MacroRecorder.saveRecording(activity, safeName).coerceAtLeast(0)
        val finisher = CaptureStarter(this, dir, safeName, whatWentWrong, eventCount, restartGame)
        // A zero-sized surface cannot be copied, so the finisher gets null; the same happens when
        // bitmap creation or the copy request throws.
        if (surface.width > 0 && surface.height > 0) {
            try {
                val bitmap = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888)
                // PixelCopy is asynchronous: the listener receives the bitmap and the finisher on
                // mainHandler once the copy completes.
                PixelCopy.request(surface, bitmap, ScreenshotCopyListener(finisher, bitmap), mainHandler)
            } catch (_: Throwable) {
                finisher.invoke(null)
            }
        } else {
            finisher.invoke(null)
        }
    }

    /** Writes the stats, logs, exit reasons, display info and a plain summary into [dir]. */
    fun finishCapture(dir: File, label: String, whatWentWrong: String, eventCount: Int) {
        // dir must already exist, since writeText does not create parent folders.
        File(dir, "stats.csv").writeText(statsCsv.toString())

        val gameLog = File(captureRoot, "game.log")
        if (gameLog.isFile) {
            // A failed read yields no bytes; with a positive offset that counts as a rotation
            // below.
            val bytes = try { gameLog.readBytes() } catch (_: Throwable) { ByteArray(0) }
            // Example: offset 50000 and a file now 12000 bytes long means rotated, so freshStart
            // is 0 and the whole file is this run's. With 80000 bytes and no rotation, the first
            // 50000 bytes supply the last 400 lines before the marker and the remaining 30000
            // follow it.
            val rotated = logOffset > 0 &&
                (bytes.size < logOffset || gameLog.lastModified() < logStartMs)
            val freshStart = if (rotated) 0
            else minOf(logOffset, bytes.size.toLong()).toInt()
            val logText = buildString {
                // the lines leading up to the capture: after a rotation the tail of the
                // previous file, otherwise the last lines before the capture started
                if (rotated) {
                    val oldLog = File(captureRoot, "game.log.1")
                    append(if (oldLog.isFile) GameSupport.readFileTail(oldLog, 200_000) else "")
                } else {
                    append(String(bytes, 0, freshStart, Charsets.UTF_8).lines().takeLast(400).joinToString("\n"))
                }
                append(if (rotated) "\n===== the log rotated mid-capture: the lines above are game.log.1 =====\n"
                       else "\n===== capture starts here =====\n")
                append(String(bytes, freshStart, bytes.size - freshStart, Charsets.UTF_8))
            }
            File(dir, "game.log").writeText(logText)
        }

        // This string is only reported in logcat.meta; the exec below passes the same arguments as
        // an array.
        val command = "logcat -d -b main,crash -t 4000 --pid=" + android.os.Process.myPid()
        var out = ""
        var stderr = ""
        var exit = -1
        try {
            val p = Runtime.getRuntime().exec(
                arrayOf("logcat", "-d", "-b", "main,crash", "-t", "4000", "--pid=${android.os.Process.myPid()}"))
            // -d dumps and exits, -t 4000 keeps the last 4000 lines, and --pid limits output to
            // this process; stdout is read fully before stderr and the exit code.
            out = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8), 8192).readText()
            stderr = BufferedReader(InputStreamReader(p.errorStream, Charsets.UTF_8), 8192).readText()
            exit = p.waitFor()
        } catch (e: Throwable) {
            stderr = e.toString()
            exit = -1
        }
        // Empty output is replaced with a note giving stderr, so logcat.txt always explains
        // itself.
        if (out.isBlank()) {
            out = "(logcat wrote nothing: ${if (stderr.isBlank()) "no reason given" else stderr})\n"
        }
        File(dir, "logcat.txt").writeText(out)
        File(dir, "logcat.meta").writeText(buildString {
            append("command: $command\n")
            append("exit: $exit\n")
            append("bytes: ${out.length}\n")
            append("stderr: ${(if (stderr.isBlank()) "(none)" else stderr).take(4000)}\n")
        })

        // the recorded controller macro of this run, if there is one
        MacroRecorder.macroDir(activity).resolve("$label.macro")
            .takeIf { it.isFile }?.copyTo(File(dir, "$label.macro"), overwrite = true)

        // crash records and the launcher log left in the app's files
        for (name in listOf("last-crash-game.txt", "last-crash-launcher.txt", "launcher.log")) {
            val f = File(activity.filesDir, name)
            // Only non-empty files are copied, each as a tail capped by readFileTail, and a
            // failure on one file does not stop the others.
            if (f.isFile && f.length() > 0) runCatching { File(dir, name).writeText(GameSupport.readFileTail(f, 200_000)) }
        }

        // the reasons the OS recorded for earlier process exits (Android 11+)
        val exitLog = File(dir, "exits.txt")
        // API 30 is Android 11, where historical exit reasons became available; any failure is
        // written into exits.txt instead of thrown.
        val oldExits = if (Build.VERSION.SDK_INT < 30) "not available before Android 11\n"
        else runCatching {
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val found = ExitReasons.historicalExits(am)
            if (found.isEmpty()) "no earlier exits recorded\n"
            else found.joinToString("\n", transform = ExitInfoFormatter()) +
                "\n(reason 4 = native crash, 5 = ANR, 3 = low memory, 2 = signaled, 10 = user requested)\n"
        }.getOrElse { "exit reasons failed: $it\n" }
        exitLog.writeText(oldExits)

        // engineReport never throws, so this section is written even when the engine fails.
        File(dir, "engine.txt").writeText("=== at the start of the capture ===\n$engineStartReport\n" +
            "=== at the stop ===\n${engineReport()}")

        // the display the run was on: current mode, supported modes, HDR and density
        File(dir, "display.txt").writeText(buildString {
            // activity.display exists from API 30; older versions use the deprecated
            // defaultDisplay.
            val d = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display
                else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
            if (d == null) append("no display\n")
            else {
                append("display: ${d.name}, refresh now ${d.refreshRate} Hz\n")
                val m = d.mode
                append("mode now: ${m.physicalWidth}x${m.physicalHeight} at ${m.refreshRate} Hz\n")
                append("modes:")
                for (mode in d.supportedModes) {
                    append(" ${mode.physicalWidth}x${mode.physicalHeight}@${"%.2f".format(Locale.US, mode.refreshRate)}")
                }
                append("\n")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val hdr = d.hdrCapabilities?.supportedHdrTypes?.joinToString(", ") ?: "none"
                    append("HDR types: $hdr, wide colour ${d.isWideColorGamut}\n")
                }
                val dm = activity.resources.displayMetrics
                append("density ${dm.densityDpi} dpi, window ${surfaceView?.width}x${surfaceView?.height}\n")
                append("preferred refresh in prefs: 60 Hz lock " +
                    "${settings.preferences.getBoolean("prefer60Hz", true)}\n")
            }
        })

        // the run, the device and the settings in plain language
        val durationSec = (SystemClock.elapsedRealtime() - startTimeMs) / 1000.0
        // The average divides by every sample, including zero-fps ones, and is 0 when there were
        // none.
        val avgFps = if (sampleCount > 0) fpsSum / sampleCount else 0.0
        val renderer = try { NativeBridge.nativeRendererInfo() } catch (_: Throwable) { "" }
        val driver = try { NativeBridge.nativeDriverDescription() } catch (_: Throwable) { "" }
        // Shows 0 rather than Float.MAX_VALUE when no positive fps was sampled.
        val minShown: Number = if (minFps == Float.MAX_VALUE) 0 else minFps
        val prefs = settings.preferences
        val summary = StringBuilder()
            .append("PES 2018 Android capture: $label\n")
            .append("what went wrong: ${if (whatWentWrong.isBlank()) "(not said)" else whatWentWrong}\n\n")
            .append("duration: ${"%.1f".format(Locale.US, durationSec)} s, $sampleCount samples\n")
            .append("fps: avg ${"%.1f".format(Locale.US, avgFps)}, min $minShown, max $peakFps" +
                "; worst frame $worstFrameMs ms\n")
            .append("controller events recorded: $eventCount (macro \"$label\")\n\n")
            .append("device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}" +
                " (API ${Build.VERSION.SDK_INT})\n")
            .append("build: pes2018 2026-11-16 10:38\n")
            .append("renderer: $renderer\n")
            .append("driver: $driver\n")
            .append("game folder: ${settings.gameFolder}\n\n")
            .append("settings:\n")
            .append("  performance preset ${settings.performancePreset.ifEmpty { "none" }}" +
                ", heat scale ${settings.heatScale}, load scale ${settings.loadScale}" +
                ", performance hint ${prefs.getBoolean("perfHint", true)}\n")
            .append("  display resolution ${(settings.displayResolution * 100).toInt()}%" +
                ", internal scale ${settings.internalScale}x, scene ${settings.sceneScale}%\n")
            .append("  msaa ${prefs.getBoolean("multisampling", true)}, 60 Hz lock " +
                "${prefs.getBoolean("prefer60Hz", true)}, fsr ${prefs.getBoolean("fsr", false)} (sharpness " +
                "${settings.fsrSharpness}), fps limit ${settings.fpsLimit}, low memory " +
                "${prefs.getBoolean("lowMemory", false)}\n")
            .append("  texture memory " +
                "${if (settings.textureMemoryMb > 0) "${settings.textureMemoryMb} MB" else "auto"}" +
                ", compile all shaders ${prefs.getBoolean("prewarmAllShaders", false)}" +
                ", audio ${prefs.getBoolean("audio", true)}\n")
            .append("  experiments: arena " +
                "${if (prefs.getInt("arenaMB", 0) > 0) "${prefs.getInt("arenaMB", 0)} MB" else "auto"}" +
                ", classic render path ${prefs.getBoolean("expLegacy", false)}" +
                ", skip colour table ${prefs.getBoolean("expNoTable", false)}" +
                ", hardware BC ${prefs.getBoolean("expBcHw", false)}" +
                ", per-draw depth ${prefs.getBoolean("expDynamicDepth", false)}" +
                ", black-frame guard ${prefs.getBoolean("blackGuard", false)}\n")
            .append("  touch controls ${settings.touchControls}, gamepad ${settings.gamepad}" +
                ", vibration ${prefs.getBoolean("vibration", true)}\n")
            .toString()
        // The summary passes through LogRedactor.redact before it is written.
        File(dir, "summary.txt").writeText(LogRedactor.redact(activity, summary))
    }

    companion object {
        /** The engine's own report, or why there is none. */
        fun engineReport(): String = @Suppress("TooGenericExceptionCaught") try {
            // Any throwable becomes a one-line message, so callers always get text back.
            NativeBridge.nativeEngineReport()
        } catch (e: Throwable) {
            "(engine report failed: $e)\n"
        }
    }
}
