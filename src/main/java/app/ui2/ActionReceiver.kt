/*
 * Handles broadcasts in one of two modes fixed at construction, with target cast to the activity
 * each mode needs. Mode 0 expects a GameActivity and turns the cmd extra into macro recording,
 * playback, listing or capture actions, replying through a Transform. Mode 1 expects a
 * MainActivity and opens the download it is waiting for as a package install. Any other mode
 * ignores every broadcast.
 */
package app.ui2

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltevo.recomp.GameActivity
import com.teltevo.recomp.MainActivity
import androidx.appcompat.app.AlertDialog
import java.io.File

class ActionReceiver(val mode: Int, val target: Any) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (mode) {
            0 -> {
                val recordedEvents = MacroRecorder.recordedEvents
                val act = target as GameActivity
                val mDir = MacroRecorder.macroDir(act)
                
                // Remote commands are only accepted while the marker file exists.
                if (File(mDir, ".remote_control").exists()) {
                    // Without a name extra, every command uses the macro named "last".
                    val nameExtra = intent.getStringExtra("name") ?: "last"
                    val out = Transform(4)
                    // A missing cmd extra ends handling here, and an unknown cmd matches no
                    // branch, so both are ignored.
                    val cmd = intent.getStringExtra("cmd") ?: return
                    
                    when (cmd) {
                        "record" -> {
                            MacroRecorder.startRecording()
                            out.invoke("recording")
                        }
                        "stop" -> {
                            out.invoke("saved ${MacroRecorder.saveRecording(act, nameExtra)} events as $nameExtra")
                        }
                        "play" -> {
                            // loops defaults to 1 when the extra is absent.
                            MacroRecorder.play(act, nameExtra, intent.getIntExtra("loops", 1), DialogActionHandler(out, 0, nameExtra))
                        }
                        "stopplay" -> {
                            // Clears the flag and interrupts the player thread if one exists; the
                            // interrupt ends any sleep or wait that thread is blocked in.
                            MacroRecorder.playing = false
                            MacroRecorder.playerThread?.interrupt()
                        }
                        "list" -> {
                            out.invoke("macros: ${MacroRecorder.listMacros(act)}")
                        }
                        "capture_start" -> act.runOnUiThread(GameActivityTask(act, 4))
                        "capture_stop" -> act.runOnUiThread(PatchTaskRunnable(act, nameExtra, intent, out, 2))
                    }
                }
            }
            1 -> {
                val downloadId = intent.getLongExtra("extra_download_id", -1L)
                val act = target as MainActivity
                // Only the download this activity recorded is handled. The id is reset to -1
                // before installing, so a repeated broadcast for that download no longer matches.
                if (downloadId == act.downloadId) {
                    act.downloadId = -1L
                    try {
                        val dlManager = act.getSystemService("download") as DownloadManager
                        val contentUri = dlManager.getUriForDownloadedFile(downloadId)
                        // A null URI ends handling silently; any exception from the lookup or from
                        // startActivity shows the error dialog instead.
                        if (contentUri != null) {
                            val installIntent = Intent("android.intent.action.VIEW")
                            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive")
                            installIntent.addFlags(0x10000001)
                            act.startActivity(installIntent)
                        }
                    } catch (e: Throwable) {
                        val dialogBuilder = AlertDialog.Builder(act)
                        dialogBuilder.setMessage(2131558948)
                        dialogBuilder.setPositiveButton(2131558638, DialogActions(act, 0))
                        dialogBuilder.setNegativeButton(2131558459, null)
                        dialogBuilder.show()
                    }
                }
            }
        }
    }
}
