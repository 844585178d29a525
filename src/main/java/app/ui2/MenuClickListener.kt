/*
 * Handles taps on MainActivity's menu. Each instance holds one action code, and onClick switches
 * on it: it highlights a button, updates the detail pane through setDetail, then opens a screen,
 * shows a chooser or quits. The play action asks NativeBridge whether a game is installed before
 * it falls back to a picker, a chooser or the install screen, reading the activity's prefs,
 * selectedSource and sources. The log action merges native session text, log files and crash
 * files. It groups warnings and errors by their hex-normalized text and passes one summary string
 * to showLogDialog.
 */
package app.ui2

import android.content.DialogInterface
import android.content.Intent
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import com.teltevo.recomp.DriverActivity
import com.teltevo.recomp.GameFolderActivity
import com.teltevo.recomp.InstallActivity
import com.teltevo.recomp.MainActivity
import com.teltevo.recomp.NativeBridge
import com.teltevo.recomp.PatchesActivity
import com.teltevo.recomp.R
import com.teltevo.recomp.SettingsActivity
import androidx.appcompat.app.AlertDialog
import java.io.File

// Main menu click handling — navigates to the Install/Patches/Driver/Settings screens,
// launches the selected game, runs the built-in log/diagnostics view and quits.
class MenuClickListener(
    @JvmField val activity: MainActivity,
    @JvmField val action: Int,
) : View.OnClickListener {

    /**
     * The same listener class serves every menu button; the action given at construction, not the
     * clicked view, decides what happens.
     */
    override fun onClick(v: View?) {
        val a = activity
        // Codes 0 to 4 select play, patches, driver, settings and log; any other value quits.
        when (action) {
            0 -> {
                // Play
                a.highlightButton(a.playButton)
                a.setDetail(a.getString(R.string.menu_play), a.statusText.text.toString())
                // Already installed: launch straight away.
                val dir = a.prefs.gameDirectory
                // An empty directory skips the native check entirely, and any exception from the
                // native call counts as not installed.
                val installed = dir.isNotEmpty() && try { NativeBridge.nativeGameInstalled(dir) } catch (e: Throwable) { false }
                if (installed) { a.launchGame(); return }
                val src = a.selectedSource
                // A folder source opens the folder picker positioned at that folder, so no install
                // step runs here.
                if (src != null && src.folder) {
                    // Open the game-folder picker at the selected folder.
                    a.gameFolderLauncher.launch(
                        Intent(a, GameFolderActivity::class.java)
                            .putExtra("game_folder.start_path", src.file.absolutePath)
                    )
                } else if (src != null) {
                    // A non-folder source shows the scanned-ISO detail text before either a
                    // chooser or the install screen appears.
                    a.setDetail(a.getString(R.string.install_scanned_isos), a.getString(R.string.pick_iso_folder_hint))
                    // The chooser appears only when more than one source was detected; with
                    // exactly one, the install screen opens directly.
                    if (a.sources.size > 1) {
                        // Several sources detected — let the user choose which one to install from.
                        val labels: MutableList<String> = ArrayList<String>()
                        for (s in a.sources) {
                            // Each label shows the name, the kind and a human-readable size, such
                            // as "game.iso  (ISO, 4.2 GB)".
                            labels.add(s.file.name + "  (" + (if (s.folder) "folder" else "ISO") + ", " + Formatter.formatFileSize(a, s.bytes) + ")")
                        }
                        // This extra entry follows every source, so its index equals sources.size;
                        // DialogActions receives that index like any other item.
                        labels.add(a.getString(R.string.install_other_location))
                        val d = AlertDialog.Builder(a)
                        d.setTitle(R.string.install_scanned_isos)
                        d.setItems(labels.toTypedArray(), DialogActions(a, 3))
                        d.setNegativeButton(R.string.cancel, null as DialogInterface.OnClickListener?)
                        d.show()
                    } else {
                        val preferredSource = a.selectedSource
                        if (preferredSource == null) {
                            // No usable source yet - open Install so the full setup choices are available.
                            a.startActivity(Intent(a, InstallActivity::class.java))
                        } else {
                            // The path and auto_start extras pass the chosen source to the install
                            // screen and ask it to start at once.
                            val intent: Intent = Intent(a, InstallActivity::class.java)
                            intent.putExtra("initial_path", preferredSource.file.absolutePath)
                            intent.putExtra("auto_start", true)
                            a.startActivity(intent)
                        }
                    }
                } else {
                    // With no selected source at all, the detail pane asks the user to pick a
                    // folder.
                    a.setDetail(a.getString(R.string.menu_select_game), a.getString(R.string.install_pick_folder_hint))
                    // If the picker cannot be launched, the user gets an explanatory dialog
                    // instead of a crash.
                    try {
                        a.gameFolderLauncher.launch(Intent(a, GameFolderActivity::class.java))
                    } catch (e: Throwable) {
                        val b = AlertDialog.Builder(a)
                        b.setMessage(a.getString(R.string.converter_unavailable_detail))
                        b.setPositiveButton(R.string.ok, null as DialogInterface.OnClickListener?)
                        b.show()
                    }
                }
            }
            1 -> {
                // Patches
                a.highlightButton(a.patchesButton)
                a.setDetail(a.getString(R.string.menu_patches), a.getString(R.string.patches_subtitle))
                a.startActivity(Intent(a, PatchesActivity::class.java))
            }
            2 -> {
                // Driver
                a.highlightButton(v as Button)
                a.setDetail(a.getString(R.string.menu_driver), a.getString(R.string.settings_driver_subtitle))
                a.startActivity(Intent(a, DriverActivity::class.java))
            }
            3 -> {
                // Settings
                a.highlightButton(v as Button)
                a.setDetail(a.getString(R.string.menu_settings), a.getString(R.string.settings_index_subtitle))
                a.startActivity(Intent(a, SettingsActivity::class.java))
            }
            4 -> {
                // Log
                a.highlightButton(v as Button)
                a.setDetail(a.getString(R.string.menu_log), "")
                // Both native queries run only when the runtime is loaded, and a failure yields an
                // empty string, so later steps treat the data as absent.
                val sessionTail = if (a.runtimeLoaded) try { NativeBridge.nativeLogTail() } catch (e: Throwable) { "" } else ""
                val renderer = if (a.runtimeLoaded) try { NativeBridge.nativeRendererInfo() } catch (e: Throwable) { "" } else ""
                // Each log file is read through readFileTail with a 1024 * 1024 limit, so a large
                // log cannot be loaded whole.
                val recentLines = LogTextUtils.linesAfterRun(GameSupport.readFileTail(File(a.filesDir, "game.log"), 1024 * 1024))
                val previousLines = LogTextUtils.linesAfterRun(GameSupport.readFileTail(File(a.filesDir, "game.log.1"), 1024 * 1024))
                // If the current log has no level markers but the previous file does,
                // show the previous file; otherwise fall back to launcher.log when the
                // current log is empty.
                val currentHasMarkers = recentLines.any { LogTextUtils.tagLevelChar(it) != null }
                val prevHasMarkers = previousLines.any { LogTextUtils.tagLevelChar(it) != null }
                // For example, if game.log has no level markers but game.log.1 does, the previous
                // run's file is shown and the header says so.
                val preferPrev = !currentHasMarkers && prevHasMarkers
                val lines = if (preferPrev) {
                    previousLines
                } else if (recentLines.isNotEmpty()) recentLines else LogTextUtils.linesAfterRun(GameSupport.readFileTail(File(a.filesDir, "launcher.log"), 1024 * 1024))
                // The run block returns the first non-empty pending crash file; the game crash
                // file is checked before the launcher one.
                val crashTail = run {
                    for (pending in listOf("last-crash-game.txt", "last-crash-launcher.txt")) {
                        val f = File(a.filesDir, pending)
                        if (f.exists() && f.length() > 0) {
                            return@run GameSupport.readFileTail(f, 8000)
                        }
                    }
                    // No pending crash file: use the newest crash-history entry, else the pending crash report.
                    val hdir = File(a.filesDir, "crash-history")
                    // listFiles returns null when the directory is missing, and the try turns any
                    // exception into null as well.
                    val newest = try { hdir.listFiles()?.filter { it.isFile }?.maxByOrNull { it.lastModified() } } catch (e: Throwable) { null }
                    if (newest != null && newest.length() > 0) GameSupport.readFileTail(newest, 8000)
                    else app.ui2.CrashLog.readPendingCrash(a)
                }
                // The empty-log message appears only when there are no log lines, no crash text
                // and no session tail.
                val text = if (lines.isEmpty() && crashTail.isBlank() && sessionTail.isBlank()) { a.getString(R.string.log_empty) } else {
                    val errorCount = lines.count { LogTextUtils.tagLevelChar(it) == 'E' }
                    // These totals cover every level-tagged line, including "tele:" lines that the
                    // grouping below skips, so the summary can exceed the sum of the group counts.
                    val warnCount = lines.count { LogTextUtils.tagLevelChar(it) == 'w' }
                    // Hex values are collapsed so messages that differ only in
                    // addresses are counted as one.
                    val hexNorm = LogTextUtils.HEX_PATTERN
                    val counts = LinkedHashMap<String, Int>()    // norm -> occurrences
                    val levels = HashMap<String, Char>()          // norm -> 'E' or 'w'
                    val lastIndex = HashMap<String, Int>()        // norm -> index of latest occurrence
                    val sample = LinkedHashMap<String, String>()  // norm -> abbreviated first instance
                    // Only 'w' and 'E' lines are grouped, keyed by their body with hex values
                    // collapsed.
                    for (i in lines.indices) {
                        val ln = lines[i]
                        val lv = LogTextUtils.tagLevelChar(ln) ?: continue
                        if (lv != 'w' && lv != 'E') continue
                        val pos = LogTextUtils.levelTagIndex(ln)
                        val body = if (pos >= 0) {
                            // When a level tag is found, the body starts three characters after
                            // its index; otherwise only the timestamp is stripped.
                            ln.substring(pos + 3)
                        } else {
                            LogTextUtils.TIMESTAMP_PATTERN.replace(ln, "")
                        }
                        if (body.startsWith("tele:")) continue
                        // For example, "bad ptr 0x1a2b" and "bad ptr 0x3c4d" both become "bad ptr
                        // 0x…", giving one group with count 2.
                        val norm = hexNorm.replace(body, "0x\u2026")
                        // The sample text and level come from the first occurrence, while the
                        // count and the last index keep updating on each later match.
                        if (!counts.containsKey(norm)) {
                            sample[norm] = LogTextUtils.abbreviate(body)
                            levels[norm] = lv
                        }
                        counts[norm] = (counts[norm] ?: 0) + 1
                        lastIndex[norm] = i
                    }
                    // Pick up to 20 distinct messages: every error first, then ten by
                    // count order and ten by latest position, then the rest.
                    val chosen = LinkedHashSet<String>()
                    // Errors are added first whatever their count, so with more than 20 distinct
                    // errors no warning group is shown.
                    for (k in counts.keys) if (levels[k] == 'E') chosen.add(k)
                    for (k in counts.keys.sortedWith(ValueComparator(counts, 0)).take(10)) {
                        chosen.add(k)
                    }
                    for (k in counts.keys.sortedWith(ChainedComparator(2, lastIndex)).take(10)) {
                        chosen.add(k)
                    }
                    // This loop stops at 20, but the earlier steps can already add more than 20,
                    // which is why the next line caps the result.
                    for (k in counts.keys.sortedWith(ValueComparator(counts, 1))) {
                        if (chosen.size >= 20) break
                        chosen.add(k)
                    }
                    // The LinkedHashSet keeps insertion order and drops keys already chosen, so
                    // the output lists errors first.
                    val gaps = chosen.take(20)
                    // For example, 35 distinct groups with 20 shown reports 15 as hidden.
                    val hiddenDistinct = counts.size - gaps.size
                    val recent = lines.takeLast(48)
                    // When the chosen log has no lines, the native session tail supplies up to 48
                    // non-blank lines instead.
                    val fallbackLog = if (recent.isEmpty()) {
                        sessionTail.lines().filterNot { it.isBlank() }.takeLast(48)
                    } else recent
                    // Collapse adjacent lines that are equal after hex normalization.
                    val deduped = ArrayList<Pair<String, Int>>()
                    for (ln in fallbackLog) {
                        // Each line is compared with the first line of the current run, so the
                        // text shown for a run is the earliest one.
                        val last = if (deduped.isEmpty()) null else deduped[deduped.size - 1]
                        if (last != null) {
                            val lastOld = last.first
                            val lp = LogTextUtils.levelTagIndex(lastOld)
                            val lastBody = if (lp >= 0) {
                                lastOld.substring(lp + 3)
                            } else {
                                LogTextUtils.TIMESTAMP_PATTERN.replace(lastOld, "")
                            }
                            val lastNorm = hexNorm.replace(lastBody, "0x\u2026")
                            val np = LogTextUtils.levelTagIndex(ln)
                            val newBody = if (np >= 0) {
                                ln.substring(np + 3)
                            } else {
                                LogTextUtils.TIMESTAMP_PATTERN.replace(ln, "")
                            }
                            val newNorm = hexNorm.replace(newBody, "0x\u2026")
                            // Adjacent lines equal after normalization raise the run count instead
                            // of adding an entry; three such lines become one entry shown with ×3.
                            if (lastNorm == newNorm) {
                                val prevText = last.first
                                deduped[deduped.size - 1] = Pair(prevText, last.second + 1)
                                continue
                            }
                        }
                        deduped.add(Pair(ln, 1))
                    }
                    val sb: StringBuilder = StringBuilder()
                    // The summary text is built in a fixed order: header, renderer, previous-file
                    // note, crash excerpt, findings, groups, recent lines and the path hint.
                    sb.append(a.getString(R.string.build_pes2018)).append(" · build pes2018\n")
                    // Renderer info arrives as '|'-separated fields.
                    if (!renderer.isBlank()) { sb.append(renderer.split('|').joinToString(" · ")).append('\n') }
                    if (preferPrev) {
                        sb.append(a.getString(R.string.log_showing_previous)).append(" = game.log.1\n")
                    }
                    // Only the first 14 non-blank crash lines are shown, each abbreviated.
                    if (!crashTail.isBlank()) { sb.append('\n').append(a.getString(R.string.log_crash_highlight)).append('\n'); for (ln in crashTail.lines().filterNot { it.isBlank() }.take(14)) { sb.append(LogTextUtils.abbreviate(ln)).append('\n') } }
                    sb.append('\n')
                    // The findings line shows either the no-findings message or the error and
                    // warning totals.
                    if (errorCount == 0 && warnCount == 0) {
                        sb.append(a.getString(R.string.log_no_findings)).append('\n')
                    } else {
                        sb.append(a.getString(R.string.log_summary, errorCount, warnCount)).append('\n')
                    }
                    for (norm in gaps) {
                        sb.append(sample[norm])
                        val n = counts[norm] ?: 1
                        // A count appears only for groups seen more than once.
                        if (n > 1) sb.append("  ×").append(n)
                        sb.append('\n')
                    }
                    if (hiddenDistinct > 0) { sb.append(a.getString(R.string.log_more, hiddenDistinct)).append('\n') }
                    // At most the last 12 collapsed entries are shown, which can cover up to 48
                    // raw lines.
                    val tail = deduped.takeLast(12)
                    if (!tail.isEmpty()) { sb.append('\n').append(a.getString(R.string.log_recent_lines)).append('\n'); for (e in tail) { val line = LogTextUtils.abbreviate(e.first); val n = e.second; sb.append(line); if (n > 1) sb.append("  ×").append(n); sb.append('\n') } }
                    // The trailing toString makes the built text the value of this branch.
                    sb.append('\n').append(a.getString(R.string.log_path_hint)).toString()
                }
                a.showLogDialog(text, 11.0f)
            }
            else -> {
                // Quit
                a.highlightButton(a.quitButton)
                // finishAndRemoveTask closes the activity and also removes its task from the
                // recent-apps list.
                a.finishAndRemoveTask()
            }
        }
    }
}
