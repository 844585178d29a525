/*
 * Applies the result of background work to an activity, picking one of seven callbacks by kind.
 * Kinds 0, 1, 3 and 5 deliver download, export or update results, re-enable buttons and show
 * toasts or dialogs. Kind 2 ends an install shown in InstallActivity. Kinds 4 and 6 do blocking
 * save export and restore themselves and then post a toast with runOnUiThread, so they are meant
 * for a worker thread. first, second and third are cast per kind, so callers must match the types
 * each case expects.
 */
package app.ui2;

import android.app.Activity;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import files.FileIO;
import app.util.Checks;
import app.loader.NoBranchException;

import com.teltevo.recomp.DriverActivity;
import com.teltevo.recomp.InstallActivity;
import com.teltevo.recomp.MainActivity;
import com.teltevo.recomp.SettingsActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

public final class UiCallbackRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Stores the button in third and the result in second, the layout kinds 3 and 5 read.
     */
    public UiCallbackRunnable(AppCompatActivity activity, Button button, InstallDone result, int kind) {
        this.kind = kind;
        this.first = activity;
        this.third = button;
        this.second = result;
    }

    public UiCallbackRunnable(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final void run() {
        // The callback to run is chosen by the kind passed to the constructor.
        switch (this.kind) {
            case 0:
                Function1 callback = (Function1) this.third;
                Activity activity = (Activity) this.first;
                boolean isFinishing = activity.isFinishing();
                InstallDone installDone = (InstallDone) this.second;
                // While the activity is alive the callback gets the result and its exceptions are
                // dropped; otherwise the outcome is written to a file instead.
                if (!isFinishing && !activity.isDestroyed()) {
                    try {
                        callback.invoke(installDone);
                    } catch (Throwable th) {
                    }
                } else {
                    File file = installDone.zipFile;
                    String absolutePath;
                    // With no zip file the error text, or "unknown" when null, is cut to 300
                    // characters; a null zip and null error give the line "unknown".
                    if (file == null || (absolutePath = file.getAbsolutePath()) == null) {
                        DateTimeFormatter timestampFormat = ReportWriter.timestampFormat;
                        String str = installDone.error;
                        absolutePath = ReportWriter.truncate(300, str == null ? "unknown" : str);
                    }
                    try {
                        // The file last-export.txt in the app's files folder is written with the
                        // path or error plus a newline, and write errors are ignored.
                        File file3 = new File(activity.getApplicationContext().getFilesDir(), "last-export.txt");
                        FileIO.writeText(file3, absolutePath + "\n");
                    } catch (Throwable th2) {
                    }
                }
                return;
            case 1:
                int i = DriverActivity.UNSET_INDEX;
                ((Button) this.first).setEnabled(true);
                Object result = this.second;
                DriverActivity driverActivity = (DriverActivity) this.third;
                // Done selects the driver and shows a long toast with its name; Failed shows its
                // reason; any other result throws NoBranchException.
                if (result instanceof Done) {
                    Done done = (Done) result;
                    driverActivity.selectDriver(done.driver);
                    Toast.makeText(driverActivity, driverActivity.getString(2131558520, done.driver.name), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!(result instanceof Failed)) {
                        throw new NoBranchException();
                    }
                    Toast.makeText(driverActivity, ((Failed) result).reason, Toast.LENGTH_LONG).show();
                    return;
                }
            case 2:
                InstallActivity installActivity = (InstallActivity) this.first;
                String str3 = (String) this.second;
                File file4 = (File) this.third;
                installActivity.running = false;
                // The periodic progress updater is removed so it stops changing the progress UI
                // after the install ends.
                installActivity.handler.removeCallbacks(installActivity.progressUpdater);
                installActivity.showProgress(false);
                // A null error string means success, and the installed folder is passed on.
                if (str3 == null) {
                    installActivity.onGameInstalled(file4);
                    return;
                }
                TextView textView = installActivity.progressText;
                if (textView == null) {
                    Checks.throwUninitialized("progressText");
                    throw null;
                }
                textView.setText(installActivity.getString(2131558598, str3));
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(installActivity);
                alertBuilder.setTitle(2131558599);
                String string = installActivity.getString(2131558598, str3);
                alertBuilder.setMessage(string);
                alertBuilder.setPositiveButton(2131558490, null);
                alertBuilder.show();
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) this.first;
                InstallDone installDone2 = (InstallDone) this.second;
                Button button = (Button) this.third;
                mainActivity.updateRequested = false;
                // The button may be null; errors while enabling it are ignored so the dialog still
                // appears.
                if (button != null) {
                    try {
                        button.setEnabled(true);
                    } catch (Throwable th3) {
                    }
                }
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                GameSupport.showResultDialog(mainActivity, installDone2);
                return;
            case 4:
                SettingsActivity settingsActivity = (SettingsActivity) this.first;
                Uri uri = (Uri) this.second;
                File file5 = (File) this.third;
                int i1 = SettingsActivity.UNSET_REQUEST;
                String string2 = null;
                try {
                    OutputStream openOutputStream = settingsActivity.getContentResolver().openOutputStream(uri);
                    // A null stream throws here and is caught below, becoming the failure message.
                    if (openOutputStream == null) {
                        throw new IllegalStateException("cannot write there");
                    }
                    int writeZip;
                    try {
                        Iterable<String> folders = SaveBackups.listSaveFolders(file5);
                        // One File is built under file5 for each save folder name; the size hint
                        // defaults to 10 when the count is unknown.
                        ArrayList<File> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(folders, 10));
                        for (String folderName : folders) {
                            list.add(new File(file5, folderName));
                        }
                        // The count returned by writeZip goes into the success message.
                        writeZip = SaveBackups.writeZip(list, openOutputStream);
                    } catch (Throwable th4) {
                        // closeFinally closes the stream on both the failing and the normal path;
                        // the failing path rethrows the original error.
                        CloseableKt.closeFinally(openOutputStream, th4);
                        throw th4;
                    }
                    CloseableKt.closeFinally(openOutputStream, null);
                    string2 = settingsActivity.getString(2131558441, new Object[]{Integer.valueOf(writeZip)});
                } catch (Throwable th5) {
                    String message = th5.getMessage();
                    // A failure with no message falls back to the exception's simple class name.
                    string2 = settingsActivity.getString(2131558442, new Object[]{message == null ? th5.getClass().getSimpleName() : message});
                }
                settingsActivity.runOnUiThread(new ToastRunnable(settingsActivity, string2, 0));
                return;
            case 5:
                Button button2 = (Button) this.third;
                SettingsActivity settingsActivity3 = (SettingsActivity) this.first;
                // The dirty flag is cleared and the button re-enabled before the lifecycle check,
                // so both happen even when no dialog is shown.
                settingsActivity3.dirty = false;
                try {
                    button2.setEnabled(true);
                } catch (Throwable th6) {
                }
                if (settingsActivity3.isFinishing() || settingsActivity3.isDestroyed()) {
                    return;
                }
                GameSupport.showResultDialog(settingsActivity3, (InstallDone) this.second);
                return;
            case 6:
                Function0 backupSource = (Function0) this.first;
                SettingsActivity settingsActivity2 = (SettingsActivity) this.second;
                File file6 = (File) this.third;
                int i4 = SettingsActivity.UNSET_REQUEST;
                String string3 = null;
                try {
                    // The stream comes from the supplied function; a null stream is turned into a
                    // caught error.
                    InputStream inputStream = (InputStream) backupSource.invoke();
                    if (inputStream == null) {
                        throw new IllegalStateException("cannot read the backup");
                    }
                    int restoreSaves;
                    try {
                        // The count of restored saves goes into the success message.
                        restoreSaves = SaveBackups.restoreSaves(file6, inputStream);
                    } catch (Throwable th8) {
                        CloseableKt.closeFinally(inputStream, th8);
                        throw th8;
                    }
                    CloseableKt.closeFinally(inputStream, null);
                    string3 = settingsActivity2.getString(2131558860, new Object[]{Integer.valueOf(restoreSaves)});
                } catch (Throwable th9) {
                    String message2 = th9.getMessage();
                    string3 = settingsActivity2.getString(2131558861, new Object[]{message2 == null ? th9.getClass().getSimpleName() : message2});
                }
                settingsActivity2.runOnUiThread(new ToastRunnable(settingsActivity2, string3, 1));
                return;
        }
    }
}
