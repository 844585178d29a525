/*
 * Dispatches clicks from the settings screen on the action code fixed at construction. Codes 0 to
 * 10 open screens, pickers, dialogs or permission pages, delete shader caches, start a diagnostics
 * export, or go back. Any other code clears the log and crash files. Both branches that delete
 * files end by calling refreshPatchState(true) on the activity.
 */
package app.ui2

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.teltevo.recomp.CapturesActivity
import com.teltevo.recomp.ControlsEditorActivity
import com.teltevo.recomp.GameFolderActivity
import com.teltevo.recomp.InstallActivity
import com.teltevo.recomp.SettingsActivity
import androidx.appcompat.app.AlertDialog
import java.io.File

class SettingsClickListener(val activity: SettingsActivity, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                activity.startActivity(Intent(activity, ControlsEditorActivity::class.java))
            }
            1 -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                var howApplied: Intent? = null
                // On API 30 and later, the all-files-access settings page for this package is
                // opened; if that throws, the general page is tried, and a second failure is
                // ignored. Older versions request the runtime storage permissions instead, with
                // request code 1 for the result callback.
                if (Build.VERSION.SDK_INT >= 30) {
                    howApplied = Intent(
                        "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                        Uri.parse("package:" + activity.packageName)
                    )
                }
                if (howApplied != null) {
                    try {
                        activity.startActivity(howApplied)
                    } catch (ignored: Throwable) {
                        try {
                            activity.startActivity(Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"))
                        } catch (ignored2: Throwable) { }
                    }
                } else {
                    activity.requestPermissions(GameSupport.storagePermissions, 1)
                }
            }
            2 -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                activity.startActivity(Intent(activity, InstallActivity::class.java))
            }
            3 -> {
                val it = Intent(activity, GameFolderActivity::class.java)
                // The result of GameFolderActivity comes back through requestPermissionLauncher's
                // callback.
                activity.requestPermissionLauncher.launch(it)
            }
            4 -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setTitle(2131558568)
                dialogBuilder.setMessage(2131558567)
                dialogBuilder.setNegativeButton(2131558459, null)
                // Only the positive button runs DialogClickListener with code 4; the negative
                // button just dismisses the dialog.
                dialogBuilder.setPositiveButton(2131558850, DialogClickListener(4, activity))
                dialogBuilder.show()
            }
            5 -> {
                // The launcher is given only a suggested file name, built from
                // SaveBackups.timestamp().
                val str = "pes2018-saves-" + SaveBackups.timestamp() + ".zip"
                activity.pickFileLauncher.launch(str)
            }
            6 -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                val backups = SaveBackups.listBackups(activity)
                // The fixed entry stays at index 0, so the backup at position k appears at index k
                // + 1. Each label strips the "auto-" prefix and ".zip" suffix, so
                // "auto-weekly.zip" shows as "weekly".
                val items = listOf(activity.getString(2131558862)) + backups.map { activity.getString(2131558857, it.name.removePrefix("auto-").removeSuffix(".zip")) }
                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setTitle(2131558864)
                dialogBuilder.setItems(items.toTypedArray(), DialogActionListener(activity, 9, backups))
                dialogBuilder.setNegativeButton(2131558459, null)
                dialogBuilder.show()
            }
            7 -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                // When no external directory is returned, filesDir is used and the first two paths
                // name the same file; deleting it a second time just returns false.
                val externalFilesDir = activity.getExternalFilesDir(null) ?: activity.filesDir
                listOf(File(externalFilesDir, "shader_cache.bin"), File(activity.filesDir, "shader_cache.bin"), File(activity.filesDir, "pipeline.cache")).forEach { 
                    try { it.delete() } catch (ignored: Throwable) { }
                }
                Toast.makeText(activity, 2131558902, Toast.LENGTH_SHORT).show()
                activity.refreshPatchState(true)
            }
            8 -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                activity.startActivity(Intent(activity, CapturesActivity::class.java))
            }
            9 -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                val btn = view as Button
                // dirty blocks a second export: it is set and the button disabled before
                // startExport. This branch never clears either, so further clicks do nothing.
                if (!activity.dirty) {
                    activity.dirty = true
                    btn.isEnabled = false
                    Diagnostics.startExport(activity, "", DialogActionHandler(activity, 4, btn))
                }
            }
            10 -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                activity.onBackPressedDispatcher.onBackPressed()
            }
            else -> {
                val defaultTab = SettingsActivity.DEFAULT_TAB
                // Each log is deleted together with its .1 copy; a file that does not exist is
                // skipped without error because delete returns false.
                val deleteList = listOf(
                    "game.log", "game.log.1", "launcher.log", "launcher.log.1",
                    "events-launcher.txt", "events-launcher.txt.1", "events-game.txt", "events-game.txt.1"
                )
                deleteList.forEach { 
                    try { File(activity.filesDir, it).delete() } catch (ignored: Throwable) { }
                }
                try {
                    // listFiles returns null when the directory cannot be listed, and the
                    // null-checked call turns that case into a no-op.
                    val crashFiles = activity.filesDir.listFiles()?.filter {
                        it.isFile && it.name.startsWith("last-crash-") && it.name.endsWith(".txt")
                    }
                    crashFiles?.forEach {
                        try { it.delete() } catch (ignored: Throwable) { }
                    }
                } catch (ignored: Throwable) { }
                EventLog.INSTANCE.log(activity, "logs.cleared")
                Toast.makeText(activity, 2131558616, Toast.LENGTH_SHORT).show()
                activity.refreshPatchState(true)
            }
        }
    }
}
