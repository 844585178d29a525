package app.ui2;

import android.net.Uri;

import com.teltevo.recomp.PatchImportActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Receives the archive password (null when cancelled) and starts a scan of the archive; an empty
// password is passed on as null.
public final class PatchArchiveCallback implements Function1 {

    public final PatchImportActivity activity;
    public final Uri uri;
    public final String path;

    public PatchArchiveCallback(PatchImportActivity activity, Uri uri, String path) {
        this.activity = activity;
        this.uri = uri;
        this.path = path;
    }

    @Override
    public final Object invoke(Object password) {
        String s = (String) password;
        int noFlag = PatchImportActivity.NO_FLAG;
        // A cancelled prompt starts no scan, but Unit is still returned.
        if (s != null) {
            activity.startScan(new PatchSourceSpec(PatchSourceKind.ARCHIVE, uri, null, path, (s.length() == 0) ? null : s, 10));
        }
        return Unit.INSTANCE;
    }
}
