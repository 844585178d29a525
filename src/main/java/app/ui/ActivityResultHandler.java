/*
 * Handles results for several activities through one callback type, choosing the work by `kind`,
 * which is fixed at construction. Kind 1 imports a driver from a picked document into a
 * DriverActivity. Kind 3 turns a picked folder tree URI into a filesystem path for a
 * GameFolderActivity. Kind 4 shows a chosen game folder in MainActivity, and any other kind
 * refreshes a PatchesActivity. Each branch casts `host` to the activity type it expects, so `kind`
 * and `host` must be paired to match. `invoke` reports the outcome of a capture write to a
 * GameActivity host.
 */
package app.ui;

import app.archive.SnapshotLoader;

import app.ui2.DialogActionListener;
import app.ui2.DriverImporter;
import app.ui2.Driver;
import app.ui2.DriverImportFailed;
import app.ui2.GameDismissListener;
import app.ui2.GameSettings;
import app.ui2.ImportedDriver;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import core.StorageAccess;

import com.teltevo.recomp.DriverActivity;
import com.teltevo.recomp.GameActivity;
import com.teltevo.recomp.GameFolderActivity;
import com.teltevo.recomp.MainActivity;
import com.teltevo.recomp.PatchesActivity;
import com.teltevo.recomp.R;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;

import kotlin.text.StringsKt;

/**
 * Implements both ActivityResultCallback and Function2, so an instance can be registered as an
 * activity-result callback or passed as a two-argument function; `kind` affects only the former.
 */
public final class ActivityResultHandler implements ActivityResultCallback, Function2 {
    public final int kind;
    public final KeyEvent.Callback host;

    public ActivityResultHandler(KeyEvent.Callback host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override // b.b_2
    public void onActivityResult(Object obj) {
        // Default is written before cases 3 and 4, but Java still matches those exactly, so only
        // values other than 1, 3 and 4 reach it.
        switch (this.kind) {
            case 1:
                ActivityResult activityResult = (ActivityResult) obj;
                int driverFlags = DriverActivity.DEFAULT_FLAGS;
                // -1 is Activity.RESULT_OK; a cancelled or other result, or one with no data URI,
                // does nothing.
                if (activityResult.getResultCode() == -1) {
                    Intent intent = activityResult.getData();
                    if (intent == null) {
                        return;
                    }
                    Uri data = intent.getData();
                    if (data != null) {
                        DriverImporter driverImporter = ((DriverActivity) this.host).driverStore;
                        // driverStore must be initialized before a result arrives, or this throws
                        // naming "store".
                        if (driverImporter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("store");
                            throw null;
                        }
                        // The last path segment is passed to the importer as a name; a URI without
                        // path segments falls back to "driver".
                        String lastPathSegment = data.getLastPathSegment();
                        if (lastPathSegment == null) {
                            lastPathSegment = "driver";
                        }
                        // The result must be ImportedDriver or DriverImportFailed; any other type
                        // throws NoWhenBranchMatchedException, so a new result type needs its own
                        // branch here.
                        Object importResult = driverImporter.importDriver(data, lastPathSegment);
                        if (importResult instanceof ImportedDriver) {
                            DriverActivity driverActivity = (DriverActivity) this.host;
                            Driver driver = ((ImportedDriver) importResult).driver;
                            // Duration 1 is Toast.LENGTH_LONG; the message is formatted with the
                            // imported driver's name.
                            Toast.makeText(driverActivity, driverActivity.getString(R.string.driver_imported, new Object[]{driver.name}), 1).show();
                            DriverActivity driverActivity2 = (DriverActivity) this.host;
                            driverActivity2.selectDriver(driver);
                        } else if (importResult instanceof DriverImportFailed) {
                            AlertDialog.Builder failedDialog = new AlertDialog.Builder((DriverActivity) this.host);
                            failedDialog.setTitle(R.string.import_failed_title);
                            failedDialog.setMessage(((DriverImportFailed) importResult).reason);
                            failedDialog.setPositiveButton(R.string.okay, null);
                            failedDialog.show();
                        } else {
                            throw new NoWhenBranchMatchedException();
                        }
                        ((DriverActivity) this.host).refreshView();
                        return;
                    }
                    return;
                }
                return;
            default:
                PatchesActivity patchesActivity = (PatchesActivity) this.host;
                // Runs for every result code, including cancellation; the result is not inspected,
                // and the cached snapshot is nulled before refreshState is called.
                ActivityResult patchesResult = (ActivityResult) obj;
                int patchesFlags = PatchesActivity.DEFAULT_FLAG;
                Object lock = SnapshotLoader.lock;
                SnapshotLoader.cachedSnapshot = null;
                patchesActivity.refreshState();
                return;
            case 3:
                Uri uri = (Uri) obj;
                int folderFlags = GameFolderActivity.DEFAULT_RESULT;
                GameFolderActivity gameFolderActivity = (GameFolderActivity) this.host;
                // A null URI means no folder was picked, so the activity cancels and finishes.
                if (uri == null) {
                    gameFolderActivity.cancelAndFinish();
                    return;
                }
                // Resolve the picked tree URI to a direct path on shared storage, if possible
                File asFile;
                try {
                    // Example: tree id "primary:Games/Foo" gives volume "primary" and path
                    // "Games/Foo", resolving to the external storage directory plus "Games/Foo";
                    // "1A2B-3C4D:Roms" resolves to /storage/1A2B-3C4D/Roms.
                    String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
                    String volume = StringsKt.substringBefore(treeDocumentId, ':', treeDocumentId);
                    String relativePath = StringsKt.substringAfter(treeDocumentId, ':', "");
                    if (volume.equalsIgnoreCase("primary")) {
                        asFile = Environment.getExternalStorageDirectory();
                    } else {
                        asFile = new File("/storage/".concat(volume));
                        // An id with no ':' leaves volume equal to the whole id, and ":x" leaves
                        // it empty; both give no path.
                        if (volume.length() <= 0 || volume.equals(treeDocumentId)) {
                            asFile = null;
                        }
                    }
                    if (asFile != null) {
                        if (relativePath.length() != 0) {
                            // An empty relative path, as in "primary:", keeps the volume root
                            // itself.
                            asFile = new File(asFile, relativePath);
                        }
                    } else {
                        asFile = null;
                    }
                } catch (Throwable e) {
                    asFile = null;
                }
                if (asFile == null) {
                    gameFolderActivity.showPermissionDialog(uri);
                    return;
                }
                // With storage access present the folder is checked at once; otherwise the URI and
                // resolved path are stored, in memory and in prefs, before the permission dialog
                // is shown.
                if (!StorageAccess.isAccessMissing(gameFolderActivity)) {
                    gameFolderActivity.checkFolder(asFile, uri);
                    return;
                } else {
                    gameFolderActivity.pendingUri = uri;
                    GameSettings prefs = gameFolderActivity.prefs;
                    if (prefs == null) {
                        // prefs must be initialized by this point, or this throws naming "prefs".
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                    prefs.setPendingFolder(asFile.getAbsolutePath());
                    gameFolderActivity.showPermissionDialog(uri);
                    return;
                }
            case 4:
                ActivityResult mainResult = (ActivityResult) obj;
                int mainFlags = MainActivity.DEFAULT_FLAGS;
                String path = null;
                // Only RESULT_OK is handled; the status detail is set only for a non-empty
                // "game_folder.path" extra, while refreshStatus runs for any OK result.
                if (mainResult.getResultCode() == -1) {
                    Intent resultIntent = mainResult.getData();
                    if (resultIntent != null) {
                        path = resultIntent.getStringExtra("game_folder.path");
                    }
                    MainActivity mainActivity = (MainActivity) this.host;
                    if (path != null && path.length() != 0) {
                        String statusText = mainActivity.getString(R.string.status_rebuild_required);
                        String detailText = mainActivity.getString(R.string.status_game_folder_selected, new Object[]{path});
                        mainActivity.setDetail(statusText, detailText);
                    }
                    mainActivity.refreshStatus();
                    return;
                }
                return;
        }
    }

    /**
     * A null file means the capture was not written, and `message` goes into a toast; otherwise a
     * dialog names the saved file and gives its share listener the file. The capture button is
     * updated first in both cases, and Unit is returned because Function2 requires a value.
     */
    @Override // g0.p_2
    public Object invoke(Object fileArg, Object messageArg) {
        File file = (File) fileArg;
        String message = (String) messageArg;
        int gameFlags = GameActivity.NO_FLAGS;
        GameActivity gameActivity = (GameActivity) this.host;
        gameActivity.updateCaptureButton();
        if (file == null) {
            String string = gameActivity.getString(R.string.capture_write_status, new Object[]{message});
            gameActivity.showToast(string);
        } else {
            AlertDialog.Builder savedDialog = new AlertDialog.Builder(gameActivity);
            savedDialog.setTitle(R.string.capture_saved_title);
            String savedMessage = gameActivity.getString(R.string.capture_saved_message, new Object[]{file.getName()});
            savedDialog.setMessage(savedMessage);
            savedDialog.setPositiveButton(R.string.share, new DialogActionListener(gameActivity, 3, file));
            savedDialog.setNegativeButton(R.string.okay, null);
            savedDialog.setOnDismissListener(new GameDismissListener(6, gameActivity));
            savedDialog.show();
        }
        return Unit.INSTANCE;
    }
}
