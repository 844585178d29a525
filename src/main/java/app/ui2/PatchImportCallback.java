package app.ui2;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import b.a_2;
import b.b_2;
import com.teltevo.recomp.PatchImportActivity;

/**
 * Dispatches on kind: 0 handles a picker activity result wrapped in a_2, and any other kind
 * handles a bare tree Uri.
 */
public final class PatchImportCallback implements b_2 {
    public final int kind;
    public final PatchImportActivity activity;

    public PatchImportCallback(PatchImportActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // b.b_2
    public final void a(Object obj) {
        String string;
        switch (this.kind) {
            case 0:
                a_2 result = (a_2) obj;
                int i = PatchImportActivity.NO_FLAG;
                h0.c.e(result, "result");
                // Only RESULT_OK (-1) with a data Intent goes on. Cancelled or empty results, and
                // a null data Uri, do nothing.
                if (result.a == -1 && result.b != null) {
                    Intent intent = result.b;
                    Uri uri = intent.getData();
                    if (uri != null) {
                        activity.getClass();
                        try {
                            // Mode 1 is read access. Failure is swallowed, so the import continues
                            // without a persisted grant.
                            activity.getContentResolver().takePersistableUriPermission(uri, 1);
                        } catch (Throwable unused) {
                        }
                        String dn = null;
                        // Any query failure leaves dn null and falls back to the path segment
                        // below.
                        try {
                            Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
                            if (c != null) {
                                try {
                                    // A missing display-name column (index -1) or an empty cursor
                                    // also leaves dn null.
                                    int idx = c.getColumnIndex("_display_name");
                                    if (idx >= 0 && c.moveToFirst()) {
                                        dn = c.getString(idx);
                                    }
                                } catch (Throwable th) {
                                    try {
                                        throw th;
                                    } catch (Throwable th2) {
                                        W.j_2.h(c, th);
                                        throw th2;
                                    }
                                }
                                W.j_2.h(c, null);
                            }
                        } catch (Throwable th3) {
                        }
                        // Name fallback order is display name, then last path segment, then a
                        // default string resource.
                        if (dn == null) {
                            String lastPathSegment = uri.getLastPathSegment();
                            if (lastPathSegment != null) {
                                string = lastPathSegment;
                            } else {
                                string = activity.getString(2131558717);
                                h0.c.d(string, "getString(...)");
                            }
                        } else {
                            string = dn;
                        }
                        String displayName = p0.g.p0(string, '/', string);
                        activity.showPathDialog(displayName, true, new PatchArchiveCallback(activity, uri, displayName));
                        return;
                    }
                    return;
                }
                return;
            default:
                Uri uri2 = (Uri) obj;
                int i2 = PatchImportActivity.NO_FLAG;
                // A null Uri is ignored.
                if (uri2 != null) {
                    activity.getClass();
                    try {
                        activity.getContentResolver().takePersistableUriPermission(uri2, 1);
                    } catch (Throwable unused2) {
                    }
                    String lastPathSegment2 = uri2.getLastPathSegment();
                    String safe;
                    if (lastPathSegment2 != null) {
                        // Tree segments can look like "volume:dir/sub". Both ':' and '/' are
                        // stripped before the name is used.
                        String afterColon = p0.g.p0(lastPathSegment2, ':', lastPathSegment2);
                        safe = p0.g.p0(afterColon, '/', afterColon);
                        // An empty result, for example from a segment ending in ':', uses the
                        // default label instead.
                        if (safe.length() == 0) {
                            safe = activity.getString(2131558660);
                            h0.c.d(safe, "getString(...)");
                        }
                    } else {
                        safe = activity.getString(2131558660);
                        h0.c.d(safe, "getString(...)");
                    }
                    activity.startScan(new PatchSourceSpec(PatchSourceKind.TREE, null, uri2, safe, null, 38));
                    return;
                }
                return;
        }
    }
}
