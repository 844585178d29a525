/*
 * Handles picker results for patch import, with kind telling them apart. Kind 0 takes an activity
 * result holding one document, resolves a display name and opens the path dialog with a
 * PatchArchiveCallback for that document. Any other kind takes a tree Uri, derives a short folder
 * name and starts a scan of the tree. Both paths first try to keep read access to the Uri,
 * ignoring failure.
 */
package app.ui2;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import com.teltevo.recomp.PatchImportActivity;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PatchImportCallback implements ActivityResultCallback {
    public final int kind;
    public final PatchImportActivity activity;

    public PatchImportCallback(PatchImportActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        String string;
        switch (this.kind) {
            case 0:
                ActivityResult result = (ActivityResult) obj;
                int i = PatchImportActivity.NO_FLAG;
                Intrinsics.checkNotNullParameter(result, "result");
                // -1 is Activity.RESULT_OK; cancelled or empty results do nothing.
                if (result.getResultCode() == -1 && result.getData() != null) {
                    Intent intent = result.getData();
                    Uri uri = intent.getData();
                    if (uri != null) {
                        activity.getClass();
                        try {
                            // Flag 1 requests persistable read access; failures are swallowed so
                            // the import still goes ahead with the current grant.
                            activity.getContentResolver().takePersistableUriPermission(uri, 1);
                        } catch (Throwable unused) {
                        }
                        String dn = null;
                        try {
                            // The name comes from the provider's _display_name column; a null
                            // cursor, a missing column, an empty cursor or any query failure
                            // leaves dn null.
                            Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
                            if (c != null) {
                                try {
                                    int idx = c.getColumnIndex("_display_name");
                                    if (idx >= 0 && c.moveToFirst()) {
                                        dn = c.getString(idx);
                                    }
                                } catch (Throwable th) {
                                    try {
                                        throw th;
                                    } catch (Throwable th2) {
                                        CloseableKt.closeFinally(c, th);
                                        throw th2;
                                    }
                                }
                                // The cursor is closed on both the normal and the exception path.
                                CloseableKt.closeFinally(c, null);
                            }
                        } catch (Throwable th3) {
                        }
                        if (dn == null) {
                            String lastPathSegment = uri.getLastPathSegment();
                            if (lastPathSegment != null) {
                                string = lastPathSegment;
                            } else {
                                string = activity.getString(2131558717);
                                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                            }
                        } else {
                            string = dn;
                        }
                        // Only the text after the last '/' is kept; for "docs/patch.zip" that is
                        // "patch.zip", and a name without '/' stays whole.
                        String displayName = StringsKt.substringAfterLast(string, '/', string);
                        activity.showPathDialog(displayName, true, new PatchArchiveCallback(activity, uri, displayName));
                        return;
                    }
                    return;
                }
                return;
            default:
                Uri uri2 = (Uri) obj;
                int i2 = PatchImportActivity.NO_FLAG;
                // A null Uri means the tree picker returned nothing, so nothing happens.
                if (uri2 != null) {
                    activity.getClass();
                    try {
                        activity.getContentResolver().takePersistableUriPermission(uri2, 1);
                    } catch (Throwable unused2) {
                    }
                    String lastPathSegment2 = uri2.getLastPathSegment();
                    String safe;
                    if (lastPathSegment2 != null) {
                        // The name is cut at the last ':' and then the last '/';
                        // "primary:Games/Patches" becomes "Games/Patches" and then "Patches", and
                        // an empty result falls back to a resource string.
                        String afterColon = StringsKt.substringAfterLast(lastPathSegment2, ':', lastPathSegment2);
                        safe = StringsKt.substringAfterLast(afterColon, '/', afterColon);
                        if (safe.length() == 0) {
                            safe = activity.getString(2131558660);
                            Intrinsics.checkNotNullExpressionValue(safe, "getString(...)");
                        }
                    } else {
                        safe = activity.getString(2131558660);
                        Intrinsics.checkNotNullExpressionValue(safe, "getString(...)");
                    }
                    activity.startScan(new PatchSourceSpec(PatchSourceKind.TREE, null, uri2, safe, null, 38));
                    return;
                }
                return;
        }
    }
}
