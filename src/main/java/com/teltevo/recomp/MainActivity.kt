/*
 * Acts as the launcher screen: it loads and initialises the native runtime through NativeBridge,
 * finds a game folder or importable sources, applies the saved driver choice, and starts
 * GameActivity. onCreate wires the views and listeners, shows any pending crash log, starts
 * background threads and registers a download-complete receiver. Each onResume calls
 * refreshStatus, which rebuilds the status text, play button state and footer from preferences and
 * the file system. A launch can start from a relaunch request carried in the intent or from the
 * autoLaunch preference on the first refresh. Flags such as runtimeLoaded, launchGameRequested and
 * autoLaunched pass state between these methods.
 */
package com.teltevo.recomp

import app.ui2.ActionReceiver
import app.ui2.ChainedComparator
import app.ui2.CrashLog
import app.ui2.DialogActions
import app.ui2.DialogShowListener
import app.ui2.EventLog
import app.ui2.GameImageSearch
import app.ui2.GameSettings
import app.ui2.GameSource
import app.ui2.GameSupport
import app.ui2.MenuClickListener
import app.ui2.PrefToggleListener
import app.ui2.ProcessNameProvider
import app.ui2.SaveBackupTask
import app.ui2.ShareLogListener
import app.ui2.SortComparator
import app.ui2.StallMonitor
import app.ui2.StartupTask
import app.ui2.VibrateTask
import app.ui.ActivityResultHandler
import android.Manifest
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.android.support.Main
import io.avm.r7.StartupHook
import java.io.File
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    lateinit var prefs: GameSettings
    lateinit var statusText: TextView
    lateinit var footerText: TextView
    lateinit var playButton: Button
    lateinit var patchesButton: Button
    lateinit var quitButton: Button
    lateinit var detailTitle: TextView
    lateinit var detailText: TextView
    lateinit var versionText: TextView
    lateinit var directLaunchSwitch: SwitchCompat
    @JvmField
    var selectedSource: GameSource? = null
    @JvmField
    var sources: List<GameSource> = emptyList()
    /**
     * Set from NativeBridge.load and cleared if nativeInit throws; refreshStatus and launchGame
     * both do nothing useful while it is false.
     */
    @JvmField
    var runtimeLoaded = false
    /**
     * Ensures the automatic launch in refreshStatus fires at most once per activity instance, so
     * coming back from the game does not start it again.
     */
    var autoLaunched = false

    /**
     * Set from relaunch extras in onCreate and onNewIntent and consumed by refreshStatus only when
     * an installed game is found; otherwise it stays set for a later refresh.
     */
    var launchGameRequested = false
    /**
     * Stays -1 until onResume enqueues a download, then holds the id that DownloadManager returns.
     */
    var downloadId = -1L

    /**
     * Consumed once by onResume: it is cleared before the install-permission check, so the URL is
     * dropped if that permission is missing.
     */
    var pendingDownloadUrl: String? = null

    @JvmField
    var updateRequested = false


    @Suppress("UNCHECKED_CAST")
    val gameFolderLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 4) as ActivityResultCallback<ActivityResult>)

    val downloadReceiver = ActionReceiver(1, this)

    /**
     * The currently highlighted menu button and its text colors from before the highlight, which
     * highlightButton needs to restore it later.
     */
    var selectedButton: Button? = null
    var selectedButtonTextColors: ColorStateList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both hooks run before super.onCreate and before any layout or preferences exist.
        Main.Start(this)
        StartupHook.attach(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        GameSupport.applyEdgeToEdge(this, true)
        prefs = GameSettings(this)
        // prefs must be created first because consumeRelaunchExtras receives it; a true result
        // asks refreshStatus to launch the game.
        launchGameRequested = GameSupport.consumeRelaunchExtras(intent, prefs)
        // Failures here are swallowed so that startup continues with whatever settings already
        // exist.
        try { GameSupport.applyDefaultTier(this, prefs) } catch (t: Throwable) {}
        statusText = findViewById(R.id.status_text)
        footerText = findViewById(R.id.footer_text)
        playButton = findViewById(R.id.play_button)
        patchesButton = findViewById(R.id.patches_button)
        quitButton = findViewById(R.id.quit_button)
        detailTitle = findViewById(R.id.detail_title)
        detailText = findViewById(R.id.detail_text)
        versionText = findViewById(R.id.version_text)
        directLaunchSwitch = findViewById(R.id.direct_launch_switch)
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            val ver = pi.versionName ?: ""
            // longVersionCode is used from Android P on and truncated to Int; older releases fall
            // back to the deprecated versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
            versionText.text = getString(R.string.about_version_fmt, ver, code)
        } catch (t: Throwable) {
        }
        // The switch defaults to on when the preference was never written, matching the default
        // that refreshStatus uses.
        directLaunchSwitch.isChecked = prefs.preferences.getBoolean("autoLaunch", true)
        directLaunchSwitch.setOnCheckedChangeListener(PrefToggleListener(0, this))
        playButton.setOnClickListener(MenuClickListener(this, 0))
        patchesButton.setOnClickListener(MenuClickListener(this, 1))
        findViewById<Button>(R.id.options_button).setOnClickListener(MenuClickListener(this, 2))
        findViewById<Button>(R.id.game_info_button).setOnClickListener(MenuClickListener(this, 3))
        findViewById<Button>(R.id.about_button).setOnClickListener(MenuClickListener(this, 4))
        quitButton.setOnClickListener(MenuClickListener(this, 5))

        // Starts with the play button highlighted, so onResume fills the detail panel with the
        // status text.
        highlightButton(playButton)
        footerText.setSelected(true)

        val pending = CrashLog.readPendingCrash(this)
        if (pending.isNotEmpty()) {
            // The share subject is the first non-blank line capped at 120 chars, or empty when
            // every line is blank; the dialog body is capped at 4000 chars.
            val firstLine = pending.lines().firstOrNull { !it.isBlank() }
            val shareSubject = if (firstLine != null) firstLine.take(120) else ""
            AlertDialog.Builder(this)
                .setTitle(R.string.devinfo_crashlog_title)
                .setMessage(pending.take(4000))
                .setPositiveButton(R.string.dialog_dismiss, DialogActions(this, 1))
                .setNeutralButton(R.string.share_via, ShareLogListener(this, pending, 0))
                .setNegativeButton(R.string.share_email, ShareLogListener(this, shareSubject, 1))
                .show()
        }

        CrashLog.logTrail(this, "launcher: loading the runtime library")
        // When loading fails, nativeInit is skipped and refreshStatus shows the load error and
        // disables play.
        runtimeLoaded = NativeBridge.load()
        if (runtimeLoaded) {
            CrashLog.logTrail(this, "launcher: library loaded, initialising")
            try {
                NativeBridge.nativeInit(
                    filesDir.absolutePath,
                    (getExternalFilesDir(null) ?: filesDir).absolutePath,
                    cacheDir.absolutePath,
                    applicationInfo.nativeLibraryDir,
                    null,
                )
            } catch (t: Throwable) {
                // An init exception is treated like a failed load, so the rest of the activity
                // behaves as if no runtime is present.
                runtimeLoaded = false
                NativeBridge.noteInitFailure(t.message ?: t.toString())
            }
        }
        EventLog.INSTANCE.log(this, "startup.ready")

        // Only the download-complete broadcast is received, and the receiver is not exported;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(
            this,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // Daemon threads do not keep the process alive and run off the UI thread.
        thread(isDaemon = true, name = "update-check") { ProcessNameProvider(2).invoke() }

        // The driver pre-download thread starts only while the driverAutoTried preference is still
        // false.
        if (!prefs.preferences.getBoolean("driverAutoTried", false)) {
            thread(isDaemon = true, name = "driver-predownload") { StartupTask(this, 0).invoke() }
        }
    }

    override fun onDestroy() {
        // Unregistering throws if registration never happened, so the error is ignored.
        try { unregisterReceiver(downloadReceiver) } catch (t: Throwable) {}
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent; a false result never clears an
        // earlier request.
        setIntent(intent)
        if (GameSupport.consumeRelaunchExtras(intent, prefs)) {
            launchGameRequested = true
        }
    }

    override fun onResume() {
        super.onResume()
        // A new patch-recover thread is started on every resume, before the status is recomputed.
        thread(isDaemon = true, name = "patch-recover", block = StallMonitor(this, applicationContext))
        refreshStatus()
        // The detail panel mirrors the freshly computed status only while play is the highlighted
        // button.
        if (selectedButton === playButton) setDetail(getString(R.string.play_button), statusText.text.toString())

        val url = pendingDownloadUrl
        if (url != null) {
            pendingDownloadUrl = null
            // The download is enqueued only if the app may request package installs; errors are
            // swallowed and no toast appears.
            if (packageManager.canRequestPackageInstalls()) {
                try {
                    val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                    downloadId = dm.enqueue(
                        DownloadManager.Request(Uri.parse(url))
                            .setTitle("PES 2018 update")
                            .setDescription("Downloading APK")
                            .setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                            )
                            .setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS, "pes18-update.apk",
                            )
                            .setAllowedOverMetered(true),
                    )
                    Toast.makeText(this, R.string.updatecheck_downloading, Toast.LENGTH_SHORT).show()
                } catch (t: Throwable) {
                }
            }
        }
    }

    /**
     * Example: a feature version of 0x401000 gives 0x401000 shr 22 = 1 and (0x401000 shr 12) and
     * 0x3FF = 1, so the text reads "Vulkan 1.1"; a missing feature leaves 0 and "No Vulkan".
     */
    fun deviceInfo(): String {
        var vulkan = "No Vulkan"
        val v = packageManager.systemAvailableFeatures
            .firstOrNull { it.name == PackageManager.FEATURE_VULKAN_HARDWARE_VERSION }
            ?.version ?: 0
        // Packed Vulkan version: major in the top bits, minor in the next 10 bits
        if (v > 0) vulkan = "Vulkan ${v shr 22}.${(v shr 12) and 0x3FF}"
        return "${Build.MANUFACTURER} ${Build.MODEL} ($vulkan), Android ${Build.VERSION.RELEASE}"
    }

    fun refreshStatus() {
        // Without a runtime, play is disabled, the footer always shows the system driver label,
        // and game and driver detection are skipped.
        if (!runtimeLoaded) {
            val err = NativeBridge.loadError() ?: getString(R.string.status_no_runtime)
            statusText.text = getString(R.string.status_error, err)
            playButton.isEnabled = false
            footerText.text = getString(R.string.footer_fmt, deviceInfo(), getString(R.string.gpu_driver_system), "pes2018", "2026-11-16 10:38")
            return
        }

        // The second value is 1 only when a scan just found and saved a new folder; it picks the
        // "stored" status string instead of "installed".
        var loc: Pair<String, Int> = findInstalledGameFolder(prefs.getGameDirectory())
        var gamePath = loc.first
        val storedOk = loc.second
        val installed = gamePath.isNotEmpty() &&
            try { NativeBridge.nativeGameInstalled(gamePath) } catch (t: Throwable) { false }
        val patchBusy = GameSupport.isInstallBusy(this)
        if (installed) {
            playButton.isEnabled = !patchBusy
            playButton.text = getString(R.string.play_button)
            statusText.text = if (patchBusy) {
                getString(R.string.patch_prep_busy)
            } else {
                getString(if (storedOk != 0) R.string.status_game_stored else R.string.status_game_installed, gamePath)
            }
            directLaunchSwitch.visibility = View.VISIBLE

            // An explicit relaunch request takes priority over autoLaunch and first waits for a
            // running game process to end.
            if (launchGameRequested) {
                launchGameRequested = false
                autoLaunched = true
                waitForGameProcess(0)
                return
            }
            if (prefs.preferences.getBoolean("autoLaunch", true) && !autoLaunched) {
                autoLaunched = true
                launchGame()
                return
            }
        } else {
            val rawStored = gamePath.ifEmpty { "/nonexistent" }
            val target = File(rawStored)
            // LinkedHashSet keeps the scan order and drops duplicates when paths coincide.
            val scanRoots = LinkedHashSet<File>()
            try {
                scanRoots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
            } catch (t: Throwable) {
            }
            scanRoots.add(File("/sdcard/Download"))
            scanRoots.add(File("/sdcard"))
            val ext = getExternalFilesDir(null)
            if (ext != null) {
                scanRoots.add(ext)
                scanRoots.add(File(ext, "import"))
            }
            val found = LinkedHashMap<String, GameSource>()
            for (root in scanRoots) {
                if (root.isDirectory) {
                    // listFiles returns null for unreadable directories, which the safe call
                    // skips.
                    root.listFiles()?.forEach { GameImageSearch.scanGameFolder(target, found, it, 1) }
                }
            }
            sources = found.values.sortedWith(ChainedComparator(1, ChainedComparator(0, SortComparator(13))))
            // Prefers the source whose absolute path equals the lastSource preference, and falls
            // back to the first sorted source.
            val desired = sources.firstOrNull {
                var c = false
                val lastGameSource = prefs.preferences.getString("lastSource", "") ?: ""
                if (it.file.absolutePath == lastGameSource) {
                    c = true
                }
                c
            }
            selectedSource = desired ?: sources.firstOrNull()
            val source = selectedSource
            directLaunchSwitch.visibility = View.GONE
            // A saved path that fails the install check disables play; the storage-access message
            // is shown only when broad read access is missing and the path lies outside the app's
            // own external files dir.
            if (gamePath.isNotEmpty()) {
                playButton.isEnabled = false
                playButton.text = getString(R.string.play_button)
                val noAll = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    !android.os.Environment.isExternalStorageManager()
                } else {
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                }
                statusText.text = getString(
                    if (noAll && !gamePath.startsWith(
                            (getExternalFilesDir(null) ?: filesDir).absolutePath,
                        )
                    ) R.string.status_need_storage_access else R.string.status_game_not_installed,
                    gamePath,
                )
            } else if (source != null) {
                playButton.isEnabled = true
                val isFolder = source.folder
                playButton.text = getString(if (isFolder) R.string.play_button else R.string.setup_button)
                // Example: with three sources the text ends with "2 other source(s) found."; with
                // one source nothing is added.
                val extra = if (sources.size > 1) "\n${sources.size - 1} other source(s) found." else ""
                val kind = if (isFolder) "folder" else "ISO"
                val how = if (isFolder) "Plays from this folder, nothing copied." else "Ready for one-click setup."
                statusText.text = "Game found ($kind):\n${source.file.name}\n$how$extra"
            } else {
                // Even with no game and no source, play stays enabled.
                playButton.isEnabled = true
                playButton.text = getString(R.string.play_button)
                statusText.text = getString(R.string.status_no_game)
            }
        }

        val dir = prefs.getDriverDirectory()
        val lib = prefs.preferences.getString("driverLibrary", "") ?: ""
        // The saved driver is applied only when both prefs are set and the library file still
        // exists; otherwise the runtime is reset to empty strings, which refreshStatus labels as
        // the system driver.
        if (dir.isNotEmpty() && lib.isNotEmpty() && File(dir, lib).exists()) {
            try {
                NativeBridge.nativeSelectDriver(dir, lib)
            } catch (t: Throwable) {
            }
        } else {
            if (dir.isNotEmpty()) {
                // Clearing both prefs means later refreshes take this branch without touching
                // prefs again.
                prefs.setDriverDirectory("")
                prefs.setDriverLibrary("")
            }
            try {
                NativeBridge.nativeSelectDriver("", "")
            } catch (t: Throwable) {
            }
        }

        // Read after the possible reset above, so the footer never names a driver whose library
        // file is missing.
        val driver = prefs.getDriverDirectory()
        footerText.text = getString(R.string.footer_fmt, deviceInfo(), if (driver.isEmpty()) getString(R.string.gpu_driver_system) else File(driver).name, "pes2018", "2026-11-16 10:38")
    }

    fun highlightButton(button: Button) {
        selectedButton?.let {
            // Restores the previous button: transparent background, inactive arrow and the text
            // colors saved before it turned red.
            it.setBackgroundColor(0)
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_menu_arrow_right, 0, 0, 0)
            selectedButtonTextColors?.let(it::setTextColor)
        }
        selectedButton = button
        // The colors must be captured before setTextColor below, or the next restore would apply
        // red again.
        selectedButtonTextColors = button.textColors
        button.setBackgroundResource(R.drawable.bg_menu_selected)
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_menu_arrow_right_active, 0, 0, 0)
        button.setTextColor(getColor(R.color.app_red))
    }

    /**
     * Returns the saved path unchanged when the runtime accepts it; otherwise it scans candidate
     * roots and returns the saved path with flag 0 if nothing valid turns up.
     */
    private fun findInstalledGameFolder(saved: String): Pair<String, Int> {
        var storedOk = 0
        var firstGameFolder: String = saved
        if (saved.isNotEmpty()) {
            val gameFolderNative = try { NativeBridge.nativeGameInstalled(saved) } catch (t: Throwable) { false }
            if (gameFolderNative) {
                return Pair(saved, storedOk)
            }
        }
        val ext = getExternalFilesDir(null)
        val roots = LinkedHashSet<File>()
        if (ext != null) {
            roots.add(File(ext, "game"))
            roots.add(ext)
            roots.add(File(ext, "import"))
        }
        // App-private roots are always scanned first; public locations are added only with broad
        // storage access.
        roots.add(File(filesDir, "game"))

        val names = listOf("PES2018", "PES 2018", "PES18", "pes2018", "pes18", "PES_2018", "Pro Evolution Soccer 2018")
        val haveAll = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
        if (haveAll) {
            val publicRoots = ArrayList<File>()
            publicRoots += Environment.getExternalStorageDirectory()
            publicRoots += File(Environment.getExternalStorageDirectory(), "Download")
            publicRoots += File(Environment.getExternalStorageDirectory(), "Games")
            publicRoots += File(Environment.getExternalStorageDirectory(), "Android/obb")
            // Each public root is combined with every name, so 4 roots and 7 names add 28
            // candidates.
            for (r in publicRoots) for (n in names) roots.add(File(r, n))

            // Mounted volumes under /storage are scanned too, apart from the emulated and self
            // entries.
            File("/storage").listFiles()?.filter { it.name != "emulated" && it.name != "self" }
                ?.forEach { v -> names.forEach { n -> roots.add(File(v, n)) } }
        }

        // A root matches if it holds default.xex directly or through one of its immediate
        // subdirectories; deeper nesting is not found, and per-root errors skip that root.
        val found = roots.firstNotNullOfOrNull { root ->
            try {
                when {
                    !root.isDirectory -> null
                    File(root, "default.xex").isFile -> root
                    else -> root.listFiles()?.firstOrNull {
                        it.isDirectory && File(it, "default.xex").isFile
                    }
                }
            } catch (t: Throwable) {
                null
            }
        }?.absolutePath

        if (found != null) {
            val ok = try { NativeBridge.nativeGameInstalled(found) } catch (t: Throwable) { false }
            if (ok) {
                // A found folder is persisted only when the runtime accepts it, so later refreshes
                // hit the fast path at the top.
                prefs.setGameDirectory(found)
                firstGameFolder = found
                storedOk = 1
            }
        }
        return Pair(firstGameFolder, storedOk)
    }

    fun setDetail(title: String, body: String) {
        detailTitle.text = title
        detailText.text = body
    }

    fun showLogDialog(log: String, textSizeSp: Float) {
        val scroll = ScrollView(this)
        scroll.addView(TextView(this).apply {
            setPadding(0, 24, 0, 24)
            textSize = textSizeSp
            setTextIsSelectable(true)
            text = log
        })
        val input = EditText(this).apply { hint = getString(R.string.devinfo_log_email_hint) }
        // Prefilled with the same 120-char first-line subject that onCreate uses for a pending
        // crash, or empty when there is none.
        val subject = CrashLog.readPendingCrash(this).lineSequence()
            .firstOrNull { !it.isBlank() }?.take(120) ?: ""
        input.setText(subject)
        input.maxLines = 1
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.devinfo_runtime_title)
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 0, 32, 0)
                addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (resources.displayMetrics.heightPixels * 0.55f).toInt()))
                addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            })
            .setPositiveButton(R.string.dialog_dismiss, null)
            .setNegativeButton(R.string.devinfo_send_log, DialogActions(this, 2))
            .setNeutralButton(R.string.share_email, null)
            .create()
        // AlertDialog buttons exist only once the dialog is shown, so the show listener receives
        // the dialog and the input field.
        dialog.setOnShowListener(DialogShowListener(dialog, this, input, 0))
        dialog.show()
    }

    fun launchGame() {
        // Without the runtime this returns silently; while an install is busy, a dialog explains
        // why nothing starts.
        if (!runtimeLoaded) return
        if (GameSupport.isInstallBusy(this)) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.patch_prep_busy))
                .setPositiveButton(R.string.dialog_dismiss, null)
                .show()
            return
        }
        thread(
            isDaemon = true,
            name = "save-backup",
            block = { SaveBackupTask(applicationContext, this, 1).invoke() },
        ).join(3_000)
        startActivity(Intent(this, GameActivity::class.java))
    }

    // Waits (up to 40 polls) for a still-running game process to exit before launching again
    fun waitForGameProcess(attempt: Int) {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can return null, which counts as no game process running.
        val running = am.runningAppProcesses
        val gameRunning = if (running == null) false else running.any { i ->
            i.processName == "$packageName:game"
        }
        // Launches at once when no process named with the package plus ":game" is running, or once
        // attempt reaches 40 even if one still is.
        if (!gameRunning || attempt >= 40) {
            launchGame()
        } else {
            // Posting with a 100 ms delay keeps polling on the UI thread without blocking it, and
            // passes the current attempt to the task.
            window.decorView.postDelayed(VibrateTask(this, attempt), 100)
        }
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
