package app.ui2;

import android.content.Context;
import android.net.Uri;

import com.teltevo.recomp.MainActivity;
import com.teltevo.recomp.SettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kind 1 backs up the saves before the game starts (first the application context, second the
 * launcher). Kind 2 opens the backup zip the player picked for a restore (first the settings
 * screen, second the zip's Uri); the caller closes the stream.
 */
public final class SaveBackupTask implements Function0 {
    public final Object first;
    public final Object second;
    public final int kind;

    public SaveBackupTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 1:
                SaveBackups.backupSaves((Context) first, ((MainActivity) second).prefs);
                return Unit.INSTANCE;
            default:
                try {
                    return ((SettingsActivity) first).getContentResolver().openInputStream((Uri) second);
                } catch (Throwable th) {
                    throw rethrow(th);
                }
        }
    }

    // Rethrows checked exceptions unchanged, without wrapping them
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
