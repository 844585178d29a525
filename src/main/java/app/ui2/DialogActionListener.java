/*
 * Dispatches a dialog button press to one of eleven actions, chosen by the mode fixed at
 * construction; target and payload change meaning with that mode. Most actions run directly in the
 * callback: removing a driver folder, saving or playing a macro recording, sharing a diagnostics
 * zip, passing on a chosen folder, file or name, and opening the patch importer. The folder import
 * in mode 3 and the saves-directory task in the default mode start a new Thread, and nothing here
 * waits for it. Fields on the activity that may not be set yet are checked first, so a missing one
 * fails with its property name.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.prefs.DispatchTask;
import com.teltevo.recomp.DriverActivity;
import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.GameFolderActivity;
import com.teltevo.recomp.InstallActivity;
import com.teltevo.recomp.PatchImportActivity;
import com.teltevo.recomp.PatchesActivity;
import com.teltevo.recomp.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Usually the activity to act on; it is an EditText in mode 1 and a Function1 callback in mode
     * 7.
     */
    public final Object target;
    /**
     * A Driver in mode 0, a GameActivity in mode 1, a List in modes 2 and 9, a File in modes 3 to
     * 6, an EditText in mode 7, a String in mode 8, and a Function0 in the default mode.
     */
    public final Object payload;

    public DialogActionListener(Object target, int mode, Object payload) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        switch (mode) {
        case 0: {
            DriverActivity act = (DriverActivity)target;
            GameSettings gameSettings = act.prefs;
            if (gameSettings == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            final String driverDirectory = gameSettings.getDriverDirectory();
            final File driverDir = ((Driver)payload).directory;
            // When the driver being removed is the one selected in settings, the selection is
            // cleared first. The test is an exact string match against its absolute path.
            if (driverDirectory.equals(driverDir.getAbsolutePath())) act.clearDriver();
            DriverImporter driverImporter = act.driverStore;
            if (driverImporter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("store");
                throw null;
            }
            File canonicalDriverDir;
            final File canonicalParent;
            // Both paths are made canonical, which resolves symbolic links and .. segments before
            // the containment test below.
            try {
                canonicalDriverDir = driverDir.getCanonicalFile();
                canonicalParent = driverImporter.driversDir().getCanonicalFile();
            }
            catch (IOException e) {
                // An IOException from canonicalisation leaves unchecked through rethrow, and no
                // deletion happens.
                throw rethrow(e);
            }
            // The appended separator stops a sibling such as drivers2/x from matching a parent
            // named drivers, and it also keeps the drivers directory itself from ever being
            // deleted.
            String path = canonicalDriverDir.getPath();
            Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
            // only delete folders that live inside the drivers directory
            if (StringsKt.startsWith(path, canonicalParent.getPath() + File.separator, false)) FilesKt.deleteRecursively(canonicalDriverDir);
            // The toast and the refresh happen whether or not anything was deleted.
            Toast.makeText((Context)act, 2131558528, 0).show();
            act.refreshView();
            return;
        }
        case 1: {
            int i = GameActivity.NO_FLAGS;
            EditText outputEdit = (EditText)target;
            String name = outputEdit.getText().toString();
            // A name that is only whitespace is also blank, so "  " is saved as last.
            if (StringsKt.isBlank(name)) name = "last";
            ArrayList events = MacroRecorder.recordedEvents;
            GameActivity act = (GameActivity)payload;
            // A negative count selects the failure message. Otherwise the event count and name
            // fill the success message.
            int slot = MacroRecorder.saveRecording(act, name);
            String message;
            if (slot < 0) {
                message = act.getString(2131558624);
            }
            else {
                message = act.getString(2131558629, slot, name);
            }
            Intrinsics.checkNotNull(message);
            act.showToast(message);
            return;
        }
        case 2: {
            final int flag = GameActivity.NO_FLAGS;
            ArrayList record = MacroRecorder.recordedEvents;
            List names = (List)payload;
            // which indexes the list of names passed in, so that list must be in the same order as
            // the dialog items.
            String s = (String)names.get(which);
            GameActivity act2 = (GameActivity)target;
            MacroRecorder.play(act2, s, 1, new MenuAction(act2, 9));
            return;
        }
        case 3: {
            int defaultRes = GameActivity.NO_FLAGS;
            GameActivity act3 = (GameActivity)target;
            final File dir3 = (File)payload;
            DispatchTask importHead = new DispatchTask(act3, 6, dir3);
            // The import runs on a plain background thread, and this callback returns without
            // waiting for it.
            final Thread root = new Thread((java.lang.Runnable)importHead);
            root.start();
            return;
        }
        case 4: {
            int result = GameFolderActivity.DEFAULT_RESULT;
            ((GameFolderActivity)target).finishWithFolder((File)payload);
            return;
        }
        case 5: {
            int i = InstallActivity.NO_FLAGS;
            ((InstallActivity)target).installFromFile((File)payload);
            return;
        }
        case 6: {
            final Activity act4 = (Activity)target;
            Intrinsics.checkNotNullParameter(act4, "activity");
            final File file = (File)payload;
            Intrinsics.checkNotNullParameter(file, "file");
            try {
                // The authority is the package name plus .diagnostics and must match a declared
                // FileProvider. getUriForFile throws IllegalArgumentException for a file outside
                // that provider's paths, and the catch below handles it.
                Uri uri = FileProvider.getUriForFile((Context)act4, act4.getPackageName() + ".diagnostics", file);
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("application/zip");
                share.putExtra("android.intent.extra.STREAM", uri);
                share.putExtra("android.intent.extra.SUBJECT", act4.getString(2131558510));
                share.addFlags(1);
                act4.startActivity(Intent.createChooser(share, act4.getString(2131558903)));
            }
            catch (final Throwable throwable) {
                String message = throwable.getMessage();
                Toast.makeText((Context)act4, (CharSequence)act4.getString(2131558462, new Object[] { message == null ? "" : message }), 0).show();
            }
            return;
        }
        case 7: {
            int i = PatchImportActivity.NO_FLAG;
            EditText nameEdit = (EditText)payload;
            String name = nameEdit.getText().toString();
            Function1 callback = (Function1)target;
            // The text is passed on as typed, possibly empty, with no trimming or blank check.
            callback.invoke(name);
            return;
        }
        case 8: {
            final int flag = PatchesActivity.DEFAULT_FLAG;
            // Item 0 gives KEEP, item 1 gives FREE_OLD and any other index gives NONE; for
            // example, which = 2 yields NONE.
            BackupMode backup = which != 0 ? which != 1 ? BackupMode.NONE : BackupMode.FREE_OLD : BackupMode.KEEP;
            String stepsId = (String)payload;
            PatchesActivity act5 = (PatchesActivity)target;
            // The backup choice travels as the enum constant's name, so renaming a BackupMode
            // constant changes the string the importer receives.
            act5.startActivity(
                new Intent((Context)act5, PatchImportActivity.class)
                    .putExtra("patch_import.slot", stepsId)
                    .putExtra("patch_import.backup", backup.name())
            );
            return;
        }
        case 9: {
            SettingsActivity fs = (SettingsActivity)target;
            // Item 0 opens the document picker for zip or binary files. Any other item builds a
            // FileStreamSupplier from the list and the tapped index.
            if (which == 0) {
                fs.pickFolderLauncher.launch(new String[] { "application/zip", "application/octet-stream" });
            }
            else {
                final int flag = SettingsActivity.DEFAULT_TAB;
                List g = (List)payload;
                fs.showStorageDialog(new FileStreamSupplier(g, which));
            }
            return;
        }
        default: {
            final int flag = SettingsActivity.DEFAULT_TAB;
            Set f = SaveBackups.excludedFolderNames;
            SettingsActivity act6 = (SettingsActivity)target;
            GameSettings s2 = act6.prefs;
            if (s2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            // The saves directory is worked out on the UI thread before the worker starts and is
            // then handed to it.
            File savesDir = SaveBackups.getSavesDir((Context)act6, s2);
            Function0 callback = (Function0)payload;
            UiCallbackRunnable task = new UiCallbackRunnable(callback, act6, savesDir, 6);
            final Thread parent = new Thread((java.lang.Runnable)task);
            parent.start();
        }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // unchanged. The RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
