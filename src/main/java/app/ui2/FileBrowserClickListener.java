/*
 * Handles the folder browser's buttons by mode: going back, returning the current folder to the
 * caller, or asking for storage access in a way that depends on the Android version.
 */
package app.ui2;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.teltevo.recomp.FileBrowserActivity;

import java.io.File;

public final class FileBrowserClickListener implements View.OnClickListener {

    public final int mode;
    public final FileBrowserActivity activity;

    public FileBrowserClickListener(FileBrowserActivity fileBrowserActivity, int i) {
        this.mode = i;
        this.activity = fileBrowserActivity;
    }

    @Override
    public final void onClick(View view) {
        FileBrowserActivity fileBrowserActivity = this.activity;
        switch (this.mode) {
            case 0:
                fileBrowserActivity.getOnBackPressedDispatcher().onBackPressed();
                return;
            case 1:
                // The caller gets the absolute path in the "path" extra with result -1
                // (Activity.RESULT_OK); currentDir is read at click time, so it is the folder
                // shown at that moment.
                File file = fileBrowserActivity.currentDir;
                Intent intent = new Intent();
                intent.putExtra("path", file.getAbsolutePath());
                fileBrowserActivity.setResult(-1, intent);
                fileBrowserActivity.finish();
                return;
            default:
                // From API 30 on, a dialog explains the request first, with the package name
                // filled into its message, and DialogClickListener mode 2 carries on from there;
                // older versions request read permission directly with request code 1.
                if (Build.VERSION.SDK_INT >= 30) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fileBrowserActivity);
                    String string = fileBrowserActivity.getString(2131558918, fileBrowserActivity.getPackageName());
                    builder.setMessage(string);
                    builder.setNegativeButton(2131558459, null);
                    builder.setPositiveButton(2131558431, new DialogClickListener(2, fileBrowserActivity));
                    builder.show();
                } else {
                    fileBrowserActivity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
                }
                return;
        }
    }
}
