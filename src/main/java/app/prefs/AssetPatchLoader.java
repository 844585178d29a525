/*
 * Holds what a patch-asset load needs: an executor and listener for reporting, a target file name
 * and file, and key bytes picked from the device SDK level when the object is built. openAsset
 * opens an asset through its file descriptor and turns a FileNotFoundException into a null return,
 * telling the listener first when the message mentions compression. postResult wraps a request
 * code and result in a ResultDispatcher of kind 0 and hands it to the executor, so the caller
 * returns before the dispatcher runs.
 */
package app.prefs;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * Opens assets and reports results to its listener on the executor.
 */
public final class AssetPatchLoader {
    public final Executor executor;
    public final Phase listener;
    public final String fileName;
    public final File file;
    public final byte[] keyBytes;
    public AssetEntry[] entries;
    public byte[] buffer;
    public boolean ready = false;

    public AssetPatchLoader(AssetManager manager,
                     Executor executor,
                     Phase listener,
                     String fileName,
                     File file) {
        this.executor = executor;
        this.listener = listener;
        this.fileName = fileName;
        this.file = file;
        int sdk = Build.VERSION.SDK_INT;
        byte[] bytes = null;
        // Version bytes depend on the SDK level; none above 34.
        if (sdk <= 34) {
            // Levels 28 to 30 share one table and 31 to 34 share another; any level without a case
            // here, including anything below 26, falls to default and leaves keyBytes null.
            switch (sdk) {
                case 26:
                    bytes = VersionBytes.SDK_26;
                    break;
                case 27:
                    bytes = VersionBytes.SDK_27;
                    break;
                case 28:
                case 29:
                case 30:
                    bytes = VersionBytes.SDK_28;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    bytes = VersionBytes.SDK_31;
                    break;
                default:
                    break;
            }
        }
        this.keyBytes = bytes;
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened by descriptor; IOExceptions
     * other than FileNotFoundException still reach the caller. AssetManager.openFd fails this way
     * for compressed assets, and the listener hears onCompressedAsset only when the exception
     * message contains "compressed".
     */
    public final FileInputStream openAsset(AssetManager manager, String assetName) throws IOException {
        try {
            return manager.openFd(assetName).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                this.listener.onCompressedAsset();
                return null;
            }
            return null;
        }
    }

    /**
     * The dispatcher runs on whatever thread the executor uses.
     */
    public final void postResult(int requestCode, Serializable result) {
        ResultDispatcher dispatcher = new ResultDispatcher(this, requestCode, result, 0);
        executor.execute(dispatcher);
    }

}
