/*
 * Checks a chosen folder for a game install and reports back on the UI thread. It first locates
 * default.xex in the folder or in a direct subfolder, then notes whether the folder can be listed,
 * then hashes any executable it found against a fixed SHA-256 value. Finally it posts all
 * findings, with the original folder and uri, to a GameFolderCheckRunnable.
 */
package app.ui2;

import android.net.Uri;

import com.teltevo.recomp.GameFolderActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import java.io.File;

public final class GameFolderScanner implements Function0 {
    public final GameFolderActivity activity;
    public final File folder;
    public final Uri uri;

    public GameFolderScanner(File file, GameFolderActivity gameFolderActivity, Uri uri) {
        this.folder = file;
        this.activity = gameFolderActivity;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        File file = this.folder;
        File f = null;
        // The game folder is the chosen folder or one of its direct subfolders holding default.xex
        try {
            // The folder itself wins over its subfolders; among subfolders, the first match in
            // listFiles order is taken, and that order is unspecified.
            if (new File(file, "default.xex").isFile()) {
                f = file;
            } else {
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File file3 : listFiles) {
                        if (file3.isDirectory() && new File(file3, "default.xex").isFile()) {
                            f = file3;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable unused) {
        }
        boolean z = false;
        try {
            // listFiles returns null when the folder cannot be read as a directory, so z records
            // whether it can be listed.
            if (file.listFiles() != null) {
                z = true;
            }
        } catch (Throwable unused2) {
        }
        Ref.BooleanRef hashMatches = new Ref.BooleanRef();
        // With no game folder the flag stays false and nothing is hashed; a read or hash error
        // also leaves it false.
        if (f != null) {
            boolean matches = false;
            // Compare the executable's SHA-256 with the supported build
            try {
                matches = GameSupport.sha256Hex(new File(f, "default.xex")).equalsIgnoreCase("18d1e93ee219bd590b2558b6004b05785a36e3bcb01219ef0bccb4bab3552c5d");
            } catch (Throwable unused3) {
            }
            hashMatches.element = matches;
        }
        GameFolderActivity gameFolderActivity = this.activity;
        gameFolderActivity.runOnUiThread(new GameFolderCheckRunnable(gameFolderActivity, f, hashMatches, this.uri, z, file));
        return Unit.INSTANCE;
    }
}
