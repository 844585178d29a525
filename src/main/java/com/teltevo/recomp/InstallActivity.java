/*
 * Takes one source, from the three launchers or from the intent, and shows it in sourceText.
 * onInstallClicked routes it by kind: a tree or local folder goes to copyFolder, a picked document
 * goes to confirmCopy, and a local file goes to startInstall. Copies run on a worker thread with
 * VerifyAndCopyTask. Images run on a worker thread that calls nativeInstallGame, while
 * progressUpdater polls nativeInstallProgress on the main handler. The running flag blocks a
 * second start, and showRunning keeps the buttons, Cancel and the bar in step with it.
 */
package com.teltevo.recomp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import app.ui2.DialogActionListener;
import app.ui2.GameSettings;
import app.ui2.InstallButtonListener;
import app.ui2.InstallDialogListener;
import app.ui2.InstallSizeConfirmListener;
import app.ui2.UiCallbackRunnable;
import app.storage.DocumentEntry;
import app.ui2.VerifyAndCopyTask;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Installs the game into the app's storage (external files, else files, folder "game"): from a
 * game image (picked with the system picker, which is first copied in, or a local file), handed to
 * the runtime's install; or from a game folder (picked tree, folder handed over with the intent's
 * data, or a local folder), whose default.xex is checked before its files are copied
 * (VerifyAndCopyTask). Extras: initial_path (a local image or folder) and auto_start.
 */
public final class InstallActivity extends AppCompatActivity {
    public static final int NO_FLAGS = 0;
    public static final int DEFAULT_FLAG = 0;

    /**
     * Read by both the worker threads and the UI; onInstallClicked ignores clicks while it is
     * true.
     */
    public volatile boolean running;
    public volatile boolean nativeInstalling;
    /** The stream a copy reads from, so Cancel can close it. */
    public volatile InputStream activeStream;
    /**
     * Lets worker threads post UI work, and runs the progress poll on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held in one field so that onDestroy can remove exactly the instance that was posted; a fresh
     * method reference would be a different object.
     */
    public final Runnable progressUpdater = this::updateProgress;
    public GameSettings prefs;
    public ProgressBar progress;
    public TextView progressText;
    public TextView sourceText;
    public View cancel;
    public final ArrayList<View> sourceButtons = new ArrayList<>();
    /** The chosen source: a local image or folder, or a picked document (an image) or tree. */
    public File sourceFile;
    public Uri sourceUri;
    public boolean sourceIsTree;

    public final ActivityResultLauncher<Intent> documentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Only an OK result carrying a document Uri is taken; it becomes a single-document
                // source, not a tree.
                if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                    setSource(null, result.getData().getData(), false);
                }
            });
    public final ActivityResultLauncher<Uri> folderLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), uri -> {
                // The Uri is null when the folder picker is closed without a choice, and the old
                // source then stays.
                if (uri != null) {
                    setSource(null, uri, true);
                }
            });
    public final ActivityResultLauncher<Intent> browserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onBrowsed);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new GameSettings(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.install_title);
        title.setTextSize(20.0f);
        root.addView(title);
        addButton(root, R.string.back, 0);
        sourceButtons.add(addButton(root, R.string.install_pick_file, 1));
        sourceButtons.add(addButton(root, R.string.install_pick_folder, 2));
        sourceButtons.add(addButton(root, R.string.install_browse, 3));
        sourceText = new TextView(this);
        root.addView(sourceText);
        sourceButtons.add(addButton(root, R.string.install_start, 4));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 matches the runtime's progress in thousandths, so a value of 250 fills
        // a quarter of the bar.
        progress.setMax(1000);
        root.addView(progress);
        progressText = new TextView(this);
        root.addView(progressText);
        cancel = addButton(root, R.string.install_cancel, 5);
        setContentView(root);
        // With no source yet, this leaves the three pick buttons on and turns Start, Cancel and
        // the bar off.
        showRunning(false);
        Intent intent = getIntent();
        String initialPath = intent.getStringExtra("initial_path");
        // A Uri in the intent's data takes precedence over initial_path and is always treated as a
        // folder tree.
        if (intent.getData() != null) {
            setSource(null, intent.getData(), true);
        } else if (initialPath != null) {
            setSource(new File(initialPath), null, false);
        }
        // Runs only on first creation, so a recreated activity, for example after rotation, does
        // not start again; with no source the call returns at once.
        if (savedInstanceState == null && intent.getBooleanExtra("auto_start", false)) {
            onInstallClicked();
        }
    }

    private View addButton(LinearLayout root, int text, int action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new InstallButtonListener(this, action));
        root.addView(button);
        return button;
    }

    private void onBrowsed(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == RESULT_OK && data != null && data.getStringExtra("path") != null) {
            File file = new File(data.getStringExtra("path"));
            // The browsed path becomes the source whether it is a file or a folder; only a file
            // also gets the confirm dialog.
            setSource(file, null, false);
            // A chosen image file is offered for install at once.
            if (file.isFile()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.install_title)
                        .setMessage(getString(R.string.install_confirm_fmt, file.getName()))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.install_start, new DialogActionListener(this, 5, file))
                        .show();
            }
        }
    }

    private void setSource(File file, Uri uri, boolean tree) {
        sourceFile = file;
        sourceUri = uri;
        sourceIsTree = tree;
        // Every caller passes exactly one of file or uri, so the label always shows one of the
        // two.
        sourceText.setText(file != null ? file.getAbsolutePath() : uri.toString());
        progressText.setText("");
        // Recomputes the buttons for the unchanged busy state, so Start turns on now that a source
        // exists.
        showRunning(running);
    }

    private File storageDir(String name) {
        // getExternalFilesDir can return null when shared storage is unavailable, in which case
        // the internal files folder is used.
        File base = getExternalFilesDir(null);
        return new File(base != null ? base : getFilesDir(), name);
    }

    /** Copy or install from the chosen source. */
    public final void onInstallClicked() {
        if (running || (sourceFile == null && sourceUri == null)) {
            return;
        }
        // The checks run in this order: tree Uri, then document Uri, then local folder, and last a
        // local file, which is handed to the native install.
        if (sourceUri != null && sourceIsTree) {
            copyFolder(DocumentFile.fromTreeUri(this, sourceUri));
        } else if (sourceUri != null) {
            confirmCopy(sourceUri);
        } else if (sourceFile.isDirectory()) {
            copyFolder(DocumentFile.fromFile(sourceFile));
        } else {
            installFromFile(sourceFile);
        }
    }

    /** A picked image is first copied into the app (after a free-space check). */
    private void confirmCopy(Uri uri) {
        DocumentFile document = DocumentFile.fromSingleUri(this, uri);
        // An unknown name falls back to game.iso, and an unknown size falls back to 0.
        String name = document != null && document.getName() != null ? document.getName() : "game.iso";
        long size = document != null ? document.length() : 0L;
        File importDir = storageDir("import");
        // The folder is created first so that getUsableSpace measures an existing path; for a
        // missing path it reports 0.
        importDir.mkdirs();
        new AlertDialog.Builder(this)
                .setTitle(R.string.install_title)
                .setMessage(getString(R.string.install_copy_confirm, name, Formatter.formatFileSize(this, size)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.install_start, new InstallSizeConfirmListener(size, importDir.getUsableSpace(),
                        this, uri, new File(importDir, name), size))
                .show();
    }

    /** Copies the files of the game folder (the folder or a subfolder holding default.xex). */
    private void copyFolder(DocumentFile root) {
        DocumentFile folder = root;
        // default.xex is looked for in the root and then in its direct subfolders, one level deep;
        // the first subfolder that holds it becomes the folder to copy.
        DocumentFile xex = root != null ? root.findFile("default.xex") : null;
        if (xex == null && root != null) {
            for (DocumentFile child : root.listFiles()) {
                if (child.isDirectory() && (xex = child.findFile("default.xex")) != null) {
                    folder = child;
                    break;
                }
            }
        }
        // A null root, or no default.xex at either level, ends with the failure message formatted
        // with the shown source.
        if (xex == null) {
            onInstallFailed(getString(2131558913, sourceText.getText()));
            return;
        }
        ArrayList<DocumentEntry> files = new ArrayList<>();
        long total = 0L;
        // Only plain files at the top of the chosen folder are collected, and subfolders are not
        // walked; their sizes are summed, so files of 100, 200 and 700 bytes give a total of 1000.
        for (DocumentFile file : folder.listFiles()) {
            if (file.isFile()) {
                DocumentEntry entry = new DocumentEntry(file);
                files.add(entry);
                total += entry.size();
            }
        }
        File target = storageDir("game");
        target.mkdirs();
        // Marked as running before the worker starts, so a second click cannot launch another
        // copy.
        running = true;
        showRunning(true);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        // Starts a non-daemon thread named install-copy at default priority; VerifyAndCopyTask
        // receives the checked default.xex, the file list, the target and the byte total.
        ThreadsKt.thread(true, false, null, "install-copy", -1,
                new VerifyAndCopyTask(this, new DocumentEntry(xex), files, target, total));
    }

    /** Confirmed install of a local game image. */
    public final void installFromFile(File file) {
        startInstall(file.getAbsolutePath());
    }

    /** Hands a game image to the runtime's install; the result comes back as UiCallbackRunnable 2. */
    public final void startInstall(String path) {
        File target = storageDir("game");
        target.mkdirs();
        running = true;
        nativeInstalling = true;
        showProgress(true);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        // The polling loop starts before the worker so that the bar moves while the install runs.
        handler.post(progressUpdater);
        ThreadsKt.thread(true, false, null, "install", -1, () -> {
            NativeBridge nativeBridge = NativeBridge.INSTANCE;
            String error;
            try {
                // When the library cannot be loaded, its load error is reported instead of calling
                // the install.
                error = nativeBridge.load() ? nativeBridge.nativeInstallGame(path, target.getAbsolutePath())
                        : nativeBridge.loadError();
            } catch (Throwable t) {
                error = t.getMessage() != null ? t.getMessage() : t.toString();
            }
            nativeInstalling = false;
            // Null and empty both mean success, so UiCallbackRunnable receives either null or a
            // non-empty reason; posting moves the result to the main thread.
            handler.post(new UiCallbackRunnable(this, error == null || error.length() == 0 ? null : error, target, 2));
            return Unit.INSTANCE;
        });
    }

    private void updateProgress() {
        try {
            // Errors here, such as the library not being loaded, are ignored and the bar keeps its
            // current value.
            progress.setProgress(NativeBridge.INSTANCE.nativeInstallProgress());
        } catch (Throwable ignored) {
        }
        // Reposts itself every 500 ms; the loop runs until progressUpdater is removed from the
        // handler, as onDestroy does.
        handler.postDelayed(progressUpdater, 500L);
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    /** While busy the source and install buttons are off and Cancel is on. */
    public final void showRunning(boolean busy) {
        for (View button : sourceButtons) {
            button.setEnabled(!busy);
        }
        // Index 3 is Start, the fourth button added, and it also needs a source; for example, when
        // idle with no source it stays off while the pick buttons are on.
        sourceButtons.get(3).setEnabled(!busy && (sourceFile != null || sourceUri != null));
        cancel.setEnabled(busy);
        progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
    }

    /** The runtime's install shows the same busy state as a copy. */
    public final void showProgress(boolean busy) {
        showRunning(busy);
    }

    /** The game is in place: it becomes the game directory, and Play is offered. */
    public final void onGameInstalled(File dir) {
        prefs.setGameDirectory(dir.getAbsolutePath());
        progressText.setText(R.string.install_done);
        new AlertDialog.Builder(this)
                .setTitle(R.string.install_done)
                .setMessage(dir.getAbsolutePath())
                .setPositiveButton(R.string.play_button, new InstallDialogListener(this, 0))
                .setNegativeButton(2131558490, new InstallDialogListener(this, 1))
                .show();
    }

    public final void onInstallFailed(String message) {
        // The message stays in progressText after the dialog is closed.
        progressText.setText(message);
        new AlertDialog.Builder(this)
                .setTitle(2131558599)
                .setMessage(message)
                .setPositiveButton(2131558490, null)
                .show();
    }
}
