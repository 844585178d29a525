package core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import app.ui2.GameSettings;
import app.ui2.SaveBackups;

/** Storage checks of the patch import: where the game data lives and whether it may be written. */
public final class StorageAccess {
    private StorageAccess() {
    }

    /** The saves folder beside the game folder (SaveBackups.saveDirFor). */
    public static File resolveGameDir(Context context, GameSettings settings) {
        return SaveBackups.saveDirFor(context, settings);
    }

    /** Android 11 and later need all-files access; older versions need READ_EXTERNAL_STORAGE. */
    public static boolean isAccessMissing(Context context) {
        return !(Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager()
                : ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == 0);
    }
}
