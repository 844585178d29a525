/*
 * Runs one patch install at a time as a foreground service, holding a partial wake lock while it
 * works. onStartCommand reads the patch source and options from the intent, resets all per-install
 * state and submits a PatchTaskRunnable to a single-thread executor. onProgress, recordPlan and
 * finish are the entry points for progress, plan figures and the final result; abortInstall ends a
 * run early on destroy or timeout. State goes out in three ways: publish posts InstallState
 * snapshots to listeners on the main thread and mirrors them into the companion; a notification is
 * updated; and status files are written into liveDir. The installRunning flag makes abortInstall
 * do nothing once finish has run.
 */
package com.teltevo.recomp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import app.archive.PatchPlan
import app.container.ForegroundNotifier
import app.format.PatchSupport
import app.install.BackupAction
import app.install.Cancelled
import app.install.Failed
import app.install.FailureKind
import app.install.InstallPhase
import app.install.InstallProgress
import app.install.InstallResult
import app.install.InstallSelection
import app.install.InstallSlot
import app.install.JournalRecord
import app.install.LiveStatus
import app.install.Outcome
import app.install.RunningRecord
import app.install.Success
import app.ui2.BackupMode
import app.ui2.DaemonThreadFactory
import app.ui2.EventLog
import app.ui2.GameSettings
import app.ui2.GameSupport
import app.ui2.InstallState
import app.ui2.PatchBinder
import app.ui2.PatchSourceKind
import app.ui2.PatchSourceSpec
import app.ui2.PatchTaskRunnable
import app.ui2.SaveBackups
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that runs a patch install on a single background thread and
 * reports its progress to bound listeners, a notification and status files.
 */
class PatchInstallService : Service() {

    /**
     * onBind hands this same binder to every client, which is built around this service instance.
     */
    private val binder = PatchBinder(this)

    /**
     * The last snapshot passed to publish; the companion's activeState mirrors it so it can be
     * read without binding.
     */
    @Volatile
    @JvmField var currentState: InstallState? = null

    /**
     * True from a successful start until finish or abortInstall. While it is set, a new start only
     * refreshes the notification, and abortInstall returns at once when it is false.
     */
    @Volatile
    @JvmField var installRunning = false
    /**
     * Set by the cancel action, by a timeout, by onDestroy and by a start that arrives while the
     * last run is still working; cleared at the start of each install.
     */
    @JvmField val cancelFlag = AtomicBoolean(false)

    /**
     * Runs one install at a time.
     */
    private val executor = Executors.newSingleThreadExecutor(DaemonThreadFactory(1))
    /**
     * publish posts through this handler, so listeners always run on the main thread, whatever
     * thread the state came from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Cleared together with cancelFlag at each start.
     */
    @JvmField val cancelRequested = AtomicBoolean(false)

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The latest total from onProgress; it is copied into the terminal progress snapshots and into
     * every journal record.
     */
    @Volatile private var currentBytes = 0L

    /**
     * The latest percent and file name from onProgress, copied into journal records and logged on
     * destroy and timeout.
     */
    @Volatile private var percent = 0
    @Volatile private var lastPath = ""
    @Volatile private var lastBytesCopied = 0L

    /**
     * Throttle state for the live status file.
     */
    private var lastPercentSent = -1
    /**
     * Zero means no heartbeat has been written for this install yet, so the first onProgress call
     * always writes one.
     */
    private var lastWriteTime = 0L
    private var lastPhase: InstallPhase? = null

    /**
     * A negative value means no percent is known; onStartCommand shows 0 in that case. An empty
     * statusText falls back to the preparing text.
     */
    @JvmField var notifyPercent = -1
    @JvmField var statusText = ""

    /**
     * A copy-on-write list lets the main thread iterate it while listeners are added or removed
     * from other threads.
     */
    @JvmField val listeners = CopyOnWriteArrayList<PatchBinder.StateListener>()

    /**
     * Set once the install has passed its commit point.
     */
    @JvmField @Volatile var committed = false

    /**
     * Set while install work is still in progress.
     */
    @JvmField @Volatile var workingFlag = false

    /**
     * Set first in onDestroy so that finish skips stopForeground and stopSelf on a service that is
     * already going down.
     */
    @Volatile private var serviceDestroyed = false

    /**
     * A fresh random UUID for each start. While it is null, writeLiveStatus and onProgress write
     * no files, and buildResult records an empty id.
     */
    @JvmField @Volatile var installId: String? = null

    /**
     * The folder that receives the live, in-progress and result files; when no game folder can be
     * found it is null and every file write is skipped.
     */
    @JvmField @Volatile var liveDir: java.io.File? = null

    /**
     * Milliseconds at start; buildResult reports a duration of 0 when this is not positive.
     */
    @Volatile private var startTime = 0L

    /**
     * Updated only by publish, from the snapshot's progress; onProgress compares incoming phases
     * against it to decide whether to write the in-progress record.
     */
    @Volatile private var phase: InstallPhase = InstallPhase.PREPARING

    /**
     * Set at start to the selected slots; it is reported in status records, in cancel and fail
     * results and in the success snapshot that abortInstall builds after the commit point.
     */
    @JvmField @Volatile var installedItems: List<Any?> = emptyList()

    /**
     * Both policy and requestedPolicy are set from the same mode at start. policy is mapped to a
     * BackupAction in abortInstall, while requestedPolicy's name goes into the records.
     */
    @Volatile private var policy: BackupMode = BackupMode.KEEP

    /**
     * This default is replaced by the intent's selection at every start.
     */
    @Volatile private var options: InstallSelection = InstallSelection(true, true, false)

    @Volatile private var requestedPolicy: BackupMode = BackupMode.KEEP

    /**
     * slotCount through freeSlots are zeroed at start, filled by recordPlan and copied into each
     * status and result record.
     */
    @Volatile private var slotCount = 0

    @Volatile private var totalBytes = 0L

    @Volatile private var freeBytes = 0L

    @Volatile private var freeSlots = 0

    /**
     * Set from the source spec at start; recordPlan later overwrites it with the plan's kind.
     */
    @Volatile private var sourceKind = ""

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Records the state and hands it to the listeners on the main thread.
     */
    fun publish(s: InstallState) {
        // Only a snapshot that carries progress moves the phase, so the empty snapshot from
        // abortInstall keeps the last phase for the interrupted record.
        s.progress?.let { phase = it.phase }
        currentState = s
        // Also stored in the companion so callers without a binding can read the latest state.
        activeState = s
        // Posting keeps the listeners in posting order. A listener that throws is ignored, so the
        // rest still receive the state.
        mainHandler.post {
            for (l in listeners) {
                try {
                    l.onProgress(s)
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    /**
     * Stores the application context for GameSupport and creates the low-importance channel, which
     * must exist before any notification is posted on API 26 and above.
     */
    override fun onCreate() {
        super.onCreate()
        run {
            GameSupport.appContext = applicationContext
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.notify_channel_name),
                        NotificationManager.IMPORTANCE_LOW))
        }
    }

    /**
     * The order matters: abortInstall has to run while installRunning is still true, because it
     * returns at once otherwise and no interrupted result would be written. shutdownNow interrupts
     * the worker thread.
     */
    override fun onDestroy() {
        serviceDestroyed = true
        EventLog.INSTANCE.log(this, "install.destroy",
            "id" to (installId ?: ""), "phase" to phase.name, "percent" to percent.toString(),
            "committed" to committed.toString(), "working" to workingFlag.toString())
        abortInstall(getString(R.string.install_killed))
        cancelFlag.set(true)
        installRunning = false
        running = false
        try {
            executor.shutdownNow()
        } catch (ignored: Throwable) {
        }
        releaseWakeLock()
        // Only drop the game-folder handoff when no install work is left to use it.
        if (!workingFlag) GameSupport.cachedGameFolder = null
        super.onDestroy()
    }

    // Foreground-service time limit reached: interrupt the install and stop.
    override fun onTimeout(startId: Int) {
        // Sets cancel first so the worker can see it, then records an interrupted or done result
        // through abortInstall and stops the service.
        EventLog.INSTANCE.log(this, "install.timeout",
            "id" to (installId ?: ""), "phase" to phase.name, "percent" to percent.toString(),
            "committed" to committed.toString())
        cancelFlag.set(true)
        abortInstall(getString(R.string.install_timeout))
        try {
            stopSelf()
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Releases the lock only while it is held and then drops it, so the next start acquires a new
     * one; onStartCommand acquires only when this is null.
     */
    fun releaseWakeLock() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (ignored: Throwable) {
        }
        wakeLock = null
    }

    // Ends a running install early: reported as done if it already committed, otherwise as interrupted.
    fun abortInstall(message: String) {
        // This guard makes the abort run at most once and turns it into a no-op after finish has
        // cleared installRunning.
        if (!installRunning) return
        installRunning = false
        running = false
        // Past the commit point the install counts as done: a Success is built with 0 bytes and
        // published as DONE at 100 percent.
        if (committed) {
            // Each BackupMode maps to the BackupAction of the same name.
            val snapInstalled = Success(installedItems, 0L, when (policy) {
                BackupMode.KEEP      -> BackupAction.KEEP
                BackupMode.FREE_OLD   -> BackupAction.FREE_OLD
                BackupMode.NONE      -> BackupAction.NONE
            })
            val progress = InstallProgress(
                InstallPhase.DONE,
                 100,
                "",  lastBytesCopied,
                 currentBytes
            )
            val snapDone = InstallState(progress, snapInstalled, false)
            publish(snapDone)
            activeState = snapDone
            val result = buildResult(Outcome.SUCCESS, InstallPhase.DONE,
                getString(R.string.install_done), installedItems, 0L)
            writeResultFile(result)
            writeResultEvent(result)
            try {
                showNotification(getString(R.string.install_done), 100, false)
            } catch (ignored: Throwable) {
            }
        } else {
            // Before the commit point, a snapshot with neither progress nor result is published,
            // and the journal records INTERRUPTED at the last phase reached, with the given
            // message.
            val snapGone = InstallState(null, null, false)
            publish(snapGone)
            activeState = snapGone
            val result = buildResult(Outcome.INTERRUPTED, phase, message, installedItems, 0L)
            writeResultFile(result)
            writeResultEvent(result)
            try {
                showNotification(message, 100, false)
            } catch (ignored: Throwable) {
            }
        }
        // The heartbeat and its temp file are deleted so readers see no live run; the result file
        // stays.
        liveDir?.let { dir ->
            try {
                java.io.File(dir, "patch-install-live.properties").delete()
            } catch (ignored: Throwable) {
            }
            try {
                java.io.File(dir, "patch-install-live.properties.tmp").delete()
            } catch (ignored: Throwable) {
            }
        }
        try {
            // Detaching leaves the final notification visible after the service leaves the
            // foreground.
            stopForeground(STOP_FOREGROUND_DETACH)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Keeps only the last path element under either separator, capped at 120 characters. For
     * example, " mods/sub\a.bin " is trimmed, cut after '/' to "sub\a.bin", then after '\' to
     * "a.bin".
     */
    fun normalizedPath(p: InstallProgress): String {
        val t = p.detail.trim()
        return t.substringAfterLast('/').substringAfterLast('\\').take(120)
    }

    /**
     * Maps each phase to its string resource. The when is exhaustive, so a new phase needs a
     * branch here.
     */
    fun phaseLabel(p: InstallPhase): String = when (p) {
        InstallPhase.PREPARING   -> getString(R.string.install_preparing)
        InstallPhase.STAGING     -> getString(R.string.install_step_copy)
        InstallPhase.VERIFYING   -> getString(R.string.install_step_verify)
        InstallPhase.SCANNING    -> getString(R.string.install_step_report)
        InstallPhase.SWAPPING    -> getString(R.string.install_step_commit)
        InstallPhase.CLEANING     -> getString(R.string.install_writing_files)
        InstallPhase.DONE        -> getString(R.string.install_done)
        InstallPhase.CANCELLED   -> getString(R.string.install_cancelled)
        InstallPhase.FAILED      -> getString(R.string.install_failed)
    }

    /**
     * Posts under NOTIFICATION_ID, the same id the foreground notification uses, so it replaces
     * that notification; failures are swallowed.
     */
    fun showNotification(text: String, percent: Int, ongoing: Boolean) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            nm.notify(NOTIFICATION_ID, buildNotification(text, percent, ongoing))
        } catch (ignored: Throwable) {
        }
    }

    fun buildNotification(text: String, percent: Int, ongoing: Boolean): Notification {
        // Tapping the notification brings PatchImportActivity back with CLEAR_TOP and SINGLE_TOP
        // and marks that it came from the notification; FLAG_IMMUTABLE is required for pending
        // intents on API 31 and above.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, PatchImportActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("patch_import.from_notification", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.patch_title))
            .setContentText(text)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setShowWhen(false)
        // Only an ongoing notification gets a Cancel action and a progress bar. The action sends
        // ACTION_CANCEL back to onStartCommand, using request code 1 so it stays apart from the
        // content intent's 0.
        if (ongoing) {
            val cancel = PendingIntent.getService(
                this, 1,
                Intent(this, PatchInstallService::class.java).setAction(ACTION_CANCEL),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                getString(R.string.install_cancel), cancel).build())
            // The bar runs over 1000 steps: 42 percent gives 420, and 150 is capped at 1000. A
            // negative percent such as -1 shows 0 with an indeterminate bar.
            b.setProgress(1000, (percent.coerceIn(0, 100)) * 10, percent < 0)
        }
        return b.build()
    }

    /**
     * Writes the in-progress record and returns quietly without an id or folder. Each selected
     * slot is cast to InstallSlot for its label, the labels are joined with commas, and any error
     * is swallowed.
     */
    fun writeLiveStatus(phase: InstallPhase, percent: Int, file: String, processedBytes: Long, progressTotal: Long) {
        val id = installId ?: return
        val dir = liveDir ?: return
        try {
            PatchSupport.writeInProgressResult(dir, RunningRecord(id, startTime,
                    System.currentTimeMillis(), android.os.Process.myPid().toLong(), phase, percent,
                    options.selectedSlots().joinToString(",") { (it as InstallSlot).label },
                    requestedPolicy.name, sourceKind, installedItems, slotCount, totalBytes,
                    freeBytes, freeSlots, processedBytes, progressTotal, file))
        } catch (ignored: Throwable) {
        }
    }

    /**
     * On a phase change, the in-progress record is written and the change logged before the fields
     * below are updated.
     */
    fun onProgress(p: InstallProgress) {
        if (p.phase != phase) {
            writeLiveStatus(p.phase, p.percent, normalizedPath(p), p.processedBytes, p.totalBytes)
            EventLog.INSTANCE.log(this, "install.phase",
                "id" to (installId ?: ""), "phase" to p.phase.name,
                "percent" to p.percent.toString(), "file" to normalizedPath(p))
        }
        percent = p.percent
        lastPath = normalizedPath(p)
        lastBytesCopied = p.processedBytes
        currentBytes = p.totalBytes
        // The fields above are always updated, so results still carry them even when there is no
        // id or folder to write to.
        val id = installId ?: return
        val dir = liveDir ?: return
        // Within a phase, rewrite the live status file at most every 5s, or after 1s once
        // the percent has moved; a phase change always writes.
        val now = System.currentTimeMillis()
        val phaseChanged = p.phase != lastPhase
        if (lastWriteTime != 0L && !phaseChanged) {
            val elapsed = now - lastWriteTime
            // Example: after a write at 10,000 ms, a new percent at 10,800 is skipped because
            // under 1 s has passed, while one at 11,200 is written. An unchanged percent is
            // skipped at 14,000 and written at 15,000.
            if (elapsed < 5_000L && (p.percent == lastPercentSent || elapsed < 1_000L)) {
                return
            }
        }
        lastWriteTime = now
        lastPhase = p.phase
        lastPercentSent = p.percent
        try {
            PatchSupport.writeLiveHeartbeat(dir, LiveStatus(id, android.os.Process.myPid().toLong(),
                    startTime, now, p.phase, p.percent,
                    p.processedBytes, p.totalBytes, normalizedPath(p), installedItems))
        } catch (ignored: Throwable) {
        }
    }

    /**
     * The same "now" fills all three timestamps. The duration is now minus startTime, never below
     * 0: a start at 1,000 and now at 4,500 gives 3,500.
     */
    fun buildResult(outcome: Outcome, phase: InstallPhase, message: String, slots: List<*>, bytes: Long): JournalRecord {
        val now = System.currentTimeMillis()
        val s = JournalRecord(outcome, phase, message, slots, bytes, now, installId ?: "", startTime,
            now, now, if (startTime > 0) (now - startTime).coerceAtLeast(0L) else 0L, android.os.Process.myPid().toLong(),
            percent, lastBytesCopied, currentBytes, lastPath, requestedPolicy.name, options.selectedSlots()
                .joinToString(",") { (it as InstallSlot).label }, sourceKind, slotCount, totalBytes,
            freeBytes, freeSlots)
        return s
    }

    /**
     * Clears the running flags, publishes a terminal snapshot at 100 percent, writes the result,
     * removes the live files, releases the lock, posts the final notification and stops the
     * service.
     */
    fun finish(done: InstallResult) {
        installRunning = false
        running = false
        val phase = when (done) {
            is Success -> InstallPhase.DONE
            is Cancelled -> InstallPhase.CANCELLED
            is Failed -> InstallPhase.FAILED
        }
        val progress =  InstallProgress(
            phase,
            100,
            "", lastBytesCopied,
            currentBytes
        )
        val snap =  InstallState(progress,  done,  false)
        publish(snap)
        activeState = snap
        val result = when (done) {
            is Success -> {
                buildResult(Outcome.SUCCESS, phase, getString(R.string.install_done),
                    done.slots,
                    done.bytes
                )
            }
            is Cancelled -> {
                // A cancel counts as CANCELLED only if the earlier state was restored; otherwise
                // it is recorded as FAILED, with the recovery-failed text placed in front of the
                // message.
                val restored = done.restored
                val outcome = if (restored) Outcome.CANCELLED else Outcome.FAILED
                buildResult(outcome, phase,
                    withCancelMessage(restored, "cancelled"),
                    installedItems, 0L)
            }
            is Failed -> {
                buildResult(Outcome.FAILED, phase,
                    withCancelMessage(done.restored, done.message),
                    installedItems, 0L)
            }
        }
        writeResultFile(result)
        writeResultEvent(result)
        liveDir?.let { dir ->
            try {
                java.io.File(dir, "patch-install-live.properties").delete()
            } catch (ignored: Throwable) {
            }
            try {
                java.io.File(dir, "patch-install-live.properties.tmp").delete()
            } catch (ignored: Throwable) {
            }
        }
        // Clear the static handoff so the game folder is not pinned after an install ends.
        GameSupport.cachedGameFolder = null
        releaseWakeLock()
        val title = when (done) {
            is Success -> getString(R.string.install_done)
            is Cancelled -> getString(R.string.install_cancelled)
            is Failed -> getString(R.string.install_failed)
        }
        try {
            showNotification(title, 100, false)
        } catch (ignored: Throwable) {
        }
        // onDestroy already tears the service down.
        if (!serviceDestroyed) {
            try {
                stopForeground(STOP_FOREGROUND_DETACH)
            } catch (ignored: Throwable) {
            }
            try {
                stopSelf()
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Skipped when there is no folder; write errors are swallowed.
     */
    fun writeResultFile(s: JournalRecord) {
        liveDir?.let { dir ->
            try {
                PatchSupport.writeInstallResult(dir, s)
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Logs the outcome with slot labels, bytes and duration; each slot is cast to InstallSlot.
     */
    fun writeResultEvent(s: JournalRecord) {
        EventLog.INSTANCE.log(this, "install.result",
            "id" to s.installId, "state" to s.state.name, "slots" to s.slots.joinToString(",") { (it as InstallSlot).label },
            "bytes" to s.bytes.toString(), "durationMs" to s.durationMs.toString())
    }

    /**
     * Takes over the figures of the planned install for the status records.
     */
    fun recordPlan(plan: PatchPlan) {
        // Overwrites the source kind that was set at start, and counts the plan's lists. A null
        // dpFileList leaves both free figures at 0.
        sourceKind = plan.sourceKind.name
        slotCount = plan.cpks.size
        totalBytes = plan.stagingBytes
        freeBytes = plan.dpFileList?.size ?: 0L
        freeSlots = plan.dpFileList?.entries?.size ?: 0
    }

    @Suppress("ReturnCount")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cancel only raises the flag; it starts nothing and refreshes the notification only while
        // an install is running.
        if (intent?.action == ACTION_CANCEL) {
            cancelFlag.set(true)
            if (installRunning) {
                showNotification("Stopping the install\u2026", notifyPercent, true)
            }
            return START_NOT_STICKY
        }
        // A repeated start during a run only re-enters the foreground with the current status text
        // and never starts a second install.
        if (installRunning) {
            val text = statusText.ifEmpty { getString(R.string.install_preparing) }
            startForegroundCompat(
                buildNotification(text, if (notifyPercent >= 0) notifyPercent else 0, true))
            return START_NOT_STICKY
        }
        // The previous install is still winding down: ask it to stop.
        if (workingFlag) {
            startForegroundCompat(buildNotification(
                "Stopping the install\u2026", if (notifyPercent >= 0) notifyPercent else 0, true))
            cancelFlag.set(true)
            return START_NOT_STICKY
        }
        // The id and start time are set before the folder lookup, so even the missing-source
        // failure below has both.
        val id = UUID.randomUUID().toString()
        installId = id
        startTime = System.currentTimeMillis()
        // Use the cached game folder, else the parent of the configured folder when it holds default.xex.
        liveDir = runCatching {
            GameSupport.cachedGameFolder ?: run {
                val settings = GameSettings(this)
                val path = settings.gameFolderPath()
                if (path.isNotEmpty()) {
                    val folder = File(path)
                    // When the folder has no parent, the saves folder's parent is used instead;
                    // runCatching turns any exception in the lookup into null.
                    if (folder.isDirectory && File(folder, "default.xex").isFile) {
                        folder.parentFile ?: SaveBackups.getSavesDir(this, settings).parentFile
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        }.getOrNull()
        // The folder found is cached so the next start reuses it without reading the settings
        // again.
        liveDir?.let { GameSupport.cachedGameFolder = it }
        // An unknown kind name makes enumValueOf throw, which gives null and counts as a missing
        // source; the name defaults to "PATCH".
        val source = intent?.let { extras ->
            val kind = runCatching {
                extras.getStringExtra("patch_source.kind")?.let { enumValueOf<PatchSourceKind>(it) }
            }.getOrNull()
            kind?.let {
                PatchSourceSpec(it, extras.getStringExtra("patch_source.path"), extras.getParcelableExtra<Uri>("patch_source.uri"), extras.getParcelableExtra<Uri>("patch_source.tree"), extras.getStringExtra("patch_source.name") ?: "PATCH", extras.getStringExtra("patch_source.password"))
            }
        }
        // The service enters the foreground even on this path, and finish then writes a FAILED
        // result with restored set to true, so the message carries no recovery prefix.
        if (source == null) {
            installedItems = emptyList()
            startForegroundCompat(buildNotification("The import source is missing.", 0, false))
            finish(Failed(FailureKind.SOURCE, "the import source is missing", true))
            return START_NOT_STICKY
        }
        // A source can only be non-null when the intent is non-null. The extras default to true,
        // true and false.
        val options = intent!!.let { InstallSelection(it.getBooleanExtra("patch_install.patch", true), it.getBooleanExtra("patch_install.edit", true), it.getBooleanExtra("patch_install.system", false)) }
        // A missing or unknown policy name falls back to KEEP.
        val mode = runCatching { BackupMode.valueOf(
                intent.getStringExtra("patch_install.policy") ?: BackupMode.KEEP.name
            ) }.getOrDefault(BackupMode.KEEP)
        // All per-install state is reset here, before the worker is submitted, so values from the
        // last run cannot leak into this one.
        installRunning = true
        running = true
        workingFlag = true
        committed = false
        cancelFlag.set(false)
        cancelRequested.set(false)
        notifyPercent = -1
        statusText = ""
        phase = InstallPhase.PREPARING
        installedItems = options.selectedSlots()
        policy = mode
        this.options = options
        requestedPolicy = mode
        sourceKind = source.kind.name
        slotCount = 0
        totalBytes = 0L
        freeBytes = 0L
        freeSlots = 0
        percent = 0
        lastPath = ""
        lastBytesCopied = 0L
        currentBytes = 0L
        lastWriteTime = 0L
        lastPhase = null
        lastPercentSent = -1
        // The previous result files are deleted so that a reader cannot take them for this
        // install's result.
        liveDir?.let {
            runCatching { java.io.File(it, "patch-install-result.properties").delete() }
            runCatching { java.io.File(it, "patch-install-result.properties.tmp").delete() }
        }
        val start = InstallState(InstallProgress(InstallPhase.PREPARING, 0, "", 0L, 0L), null, true)
        activeState = start
        startForegroundCompat(buildNotification("Preparing the import\u2026", 0, true))
        // The lock is acquired only when none is held. It is not reference-counted and is capped
        // at WAKELOCK_MAX_MS.
        if (wakeLock == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pes17:patch-install")
                .apply { setReferenceCounted(false); acquire(WAKELOCK_MAX_MS) }
        }
        // The start snapshot is published after entering the foreground, and the work is queued on
        // the single-thread executor.
        publish(start)
        executor.execute(PatchTaskRunnable(this, source, options, mode, 3))
        return START_NOT_STICKY
    }

    /**
     * On API 34 and above, the call goes through ForegroundNotifier; below that, startForeground
     * is called directly with NOTIFICATION_ID.
     */
    fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ForegroundNotifier.startForeground(this, notification) else startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * A restored state keeps the message as it is. Otherwise the recovery-failed text goes first
     * and blank parts are dropped, so an empty message leaves only that text.
     */
    fun withCancelMessage(restored: Boolean, message: String): String =
        if (restored) message else listOf(getString(R.string.install_recovery_failed), message)
            .filterNot { it.isBlank() }.joinToString(" ")

    companion object {
        // WAKELOCK_MAX_MS is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is 24 hours.
        const val CHANNEL_ID = "pes17-patch-install"; const val NOTIFICATION_ID = 20545; const val ACTION_CANCEL = "patch_install.cancel"; const val WAKELOCK_MAX_MS = 24L * 60 * 60 * 1000
        // Mirrors installRunning for code that has no service instance.
        @JvmField @Volatile var running = false
        @JvmField @Volatile var activeState: InstallState? = null
    }
}
