package com.teltevo.recomp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.ActivityResultHandler;
import app.ui2.GameFolderCancelListener;
import app.ui2.GameFolderPermissionListener;
import app.ui2.GameFolderScanner;
import app.ui2.GameFolderUriListener;
import app.ui2.GameSettings;
import core.StorageAccess;
import kotlin.concurrent.ThreadsKt;

import java.io.File;

/**
 * Picks the extracted game folder: opens the system folder picker (at game_folder.start_path when
 * given), checks the folder it maps to (GameFolderScanner: default.xex and its SHA-256), stores it
 * as the game directory and returns it as game_folder.path. Without storage access the choice
 * waits in pendingUri / the pendingFolder pref until access is granted.
 */
public final class GameFolderActivity extends AppCompatActivity {
    public static final int DEFAULT_RESULT = 0;

    public GameSettings prefs;
    public Uri pendingUri;
    public boolean checkingFolder;
    public boolean awaitingPermission;
    public final ActivityResultLauncher<Uri> treeLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), new ActivityResultHandler(this, 3));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new GameSettings(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        if (savedInstanceState == null) {
            treeLauncher.launch(startUri());
        }
    }

    /** The picker's start location: game_folder.start_path on primary storage, else none. */
    private Uri startUri() {
        String start = getIntent().getStringExtra("game_folder.start_path");
        String base = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (start == null || !start.startsWith(base + "/")) {
            return null;
        }
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "primary:" + start.substring(base.length() + 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Back from the all-files settings screen or the permission prompt: check the folder that
        // waited for access, or give up.
        if (awaitingPermission) {
            awaitingPermission = false;
            String pending = prefs.preferences.getString("pendingFolder", "");
            if (pending != null && pending.length() > 0 && !StorageAccess.isAccessMissing(this)) {
                checkFolder(new File(pending), pendingUri);
            } else {
                finishResult();
            }
        }
    }

    /** Checks the folder off the UI thread; GameFolderCheckRunnable reports back. */
    public final void checkFolder(File folder, Uri uri) {
        if (checkingFolder) {
            return;
        }
        checkingFolder = true;
        ThreadsKt.thread(true, true, null, "game-folder-check", -1, new GameFolderScanner(folder, this, uri));
    }

    /** The folder cannot be read as a path: grant storage access or copy the game in from it. */
    public final void showPermissionDialog(Uri uri) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.storage_permission_title)
                .setMessage(R.string.storage_permission_message)
                .setPositiveButton(R.string.grant_access, new GameFolderPermissionListener(this, 5))
                .setNeutralButton(R.string.game_folder_copy, new GameFolderUriListener(this, uri, 0))
                .setNegativeButton(R.string.cancel, new GameFolderPermissionListener(this, 3))
                .setOnCancelListener(new GameFolderCancelListener(this, 3))
                .show();
    }

    public final void finishWithFolder(File folder) {
        String path = folder.getAbsolutePath();
        prefs.setGameDirectory(path);
        setResult(RESULT_OK, new Intent().putExtra("game_folder.path", path));
        finish();
    }

    /** Ends without a folder. */
    public final void finishResult() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The picker was closed without a choice. */
    public final void cancelAndFinish() {
        finishResult();
    }
}
