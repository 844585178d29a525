/*
 * Handles clicks from several of the main screen's dialogs, with the mode fixed at construction
 * choosing the action. Mode 0 opens a view intent and mode 1 stamps a marker file with the current
 * time. Mode 2 gathers log and crash file tails from the app files directory, plus the live native
 * log, into one report shown in a log dialog. Any other mode treats the clicked index as a
 * position in the activity's source list. All state it reads or changes belongs to the
 * MainActivity passed in; the listener itself keeps only the mode.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.teltevo.recomp.InstallActivity;
import com.teltevo.recomp.MainActivity;
import com.teltevo.recomp.NativeBridge;
import com.teltevo.recomp.R;

import kotlin.Lazy;
import kotlin.collections.ArraysKt;
import files.FileIO;
import app.util.Checks;
import kotlin.text.Regex;
import text.StringChecks;
import text.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class DialogActions implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: values 0 to 2 are fixed actions, and every other value falls
     * to the source-picking branch.
     */
    public final int mode;
    public final MainActivity activity;

    public DialogActions(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The dialog argument is not used; i matters only in the default branch, where it is the
     * clicked item's index.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                int flags = MainActivity.DEFAULT_FLAGS;
                // A failure to start the activity, for example when nothing can handle the intent,
                // is swallowed so the dialog just closes.
                try {
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("")));
                } catch (Throwable unused) {
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                int flags = MainActivity.DEFAULT_FLAGS;
                Lazy processName = CrashLog.processName;
                Checks.checkParameterIsNotNull(mainActivity, "context");
                try {
                    // Writes the current local time, formatted as yyyy-MM-dd HH:mm:ss with US
                    // digits, into the marker file CrashLog names in the private files directory;
                    // any I/O failure is ignored.
                    File file = new File(mainActivity.getFilesDir(), CrashLog.seenMarkerFileName());
                    String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                    Checks.checkExpressionValueIsNotNull(format, "format(...)");
                    FileIO.writeText(file, format);
                } catch (Throwable unused) {
                }
                return;
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                String nativeLogTail = "";
                // The native tail is requested only once the runtime is loaded; before that, or if
                // the call throws, the report simply has no live-session section.
                if (mainActivity.runtimeLoaded) {
                    try {
                        nativeLogTail = NativeBridge.INSTANCE.nativeLogTail();
                    } catch (Throwable unused) {
                    }
                }
                Regex pattern = LogTextUtils.HEX_PATTERN;
                Checks.checkParameterIsNotNull(nativeLogTail, "sessionTail");
                StringBuilder sb = new StringBuilder();
                // Current and rotated logs are read in this fixed order, and a missing file adds
                // nothing, not even a header, so the report lists only files that exist.
                for (String str : (List<String>) ArraysKt.asList(new String[]{"game.log", "game.log.1", "launcher.log",
                        "launcher.log.1"})) {
                    File file = new File(mainActivity.getFilesDir(), str);
                    if (file.exists()) {
                        sb.append("===== ");
                        sb.append(str);
                        // Names ending in .1 are the rotated copies, so their header gets the
                        // translated previous-session tag.
                        if (StringUtils.endsWith(str, ".1", false)) {
                            sb.append(" \u00b7 ");
                            sb.append(mainActivity.getString(R.string.crash_previous_session));
                        }
                        sb.append(" =====\n");
                        // Only the tail is included, bounded by the 60000 passed to readFileTail,
                        // so large logs do not flood the dialog.
                        sb.append(GameSupport.readFileTail(file, 60000));
                        sb.append("\n\n");
                    }
                }
                // The crash files come after all logs and get the smaller bound of 8000.
                for (String str2 : (List<String>) ArraysKt.asList(new String[]{"last-crash-game.txt",
                        "last-crash-launcher.txt"})) {
                    File file2 = new File(mainActivity.getFilesDir(), str2);
                    if (file2.exists()) {
                        sb.append("===== ");
                        sb.append(str2);
                        sb.append(" =====\n");
                        sb.append(GameSupport.readFileTail(file2, 8000));
                        sb.append("\n\n");
                    }
                }
                // A blank native tail adds neither a header nor text.
                if (!StringChecks.isBlank(nativeLogTail)) {
                    sb.append("===== this session =====\n");
                    sb.append(nativeLogTail);
                }
                String report = sb.toString();
                Checks.checkExpressionValueIsNotNull(report, "toString(...)");
                String text;
                // When no file existed and the native tail was blank, the report is empty, so the
                // translated empty-log message replaces it; otherwise the footer string is
                // appended after a blank line.
                if (StringChecks.isBlank(report)) {
                    text = mainActivity.getString(R.string.err_log_empty);
                } else {
                    text = report + "\n\n" + mainActivity.getString(R.string.crash_log_footer);
                }
                Checks.checkExpressionValueIsNotNull(text, "let(...)");
                mainActivity.showLogDialog(text, 10.0f);
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                // Indexes past the list, for example i = 3 with three sources, open the install
                // screen with no extras, so any entry after the sources opens it empty.
                if (i < mainActivity.sources.size()) {
                    GameSource source = (GameSource) mainActivity.sources.get(i);
                    GameSettings prefs = mainActivity.prefs;
                    // prefs must be set before this dialog can be clicked; otherwise the
                    // uninitialized-property error is thrown.
                    if (prefs == null) {
                        Checks.throwUninitialized("prefs");
                        throw null;
                    }
                    String absolutePath = source.file.getAbsolutePath();
                    Checks.checkParameterIsNotNull(absolutePath, "value");
                    // The chosen path is stored under lastSource with apply, which commits in the
                    // background, and the source becomes the activity's selection before the
                    // install screen starts.
                    prefs.preferences.edit().putString("lastSource", absolutePath).apply();
                    mainActivity.selectedSource = source;
                    Intent intent = new Intent(mainActivity, InstallActivity.class);
                    intent.putExtra("initial_path", source.file.getAbsolutePath());
                    // The extras hand InstallActivity the chosen file's path and an auto_start
                    // flag of true.
                    intent.putExtra("auto_start", true);
                    mainActivity.startActivity(intent);
                } else {
                    mainActivity.startActivity(new Intent(mainActivity, InstallActivity.class));
                }
                return;
            }
        }
    }
}
