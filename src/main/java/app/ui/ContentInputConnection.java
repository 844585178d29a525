/*
 * Wraps an input connection so that content committed by an input method is offered to the
 * handler's host before reaching the wrapped connection. The committed content's description and
 * URI become a ClipData, which is built into a payload, with extras and the link URI, by a builder
 * chosen by API level. That payload goes with the host to O_2.f. A null return counts as handled
 * and returns true; otherwise, or when a permission request fails, the wrapped connection's
 * commitContent runs.
 */
package app.ui;

import B.O_2;
import B.d_2;
import B.e_2;
import B.f_2;

import k.w_2;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentInputConnection extends InputConnectionWrapper {
    public final ActivityResultHandler callback;

    public ContentInputConnection(InputConnection inputConnection, ActivityResultHandler activityResultHandler) {
        // The false argument makes the wrapper non-mutable, so its target connection cannot be
        // replaced later.
        super(inputConnection, false);
        this.callback = activityResultHandler;
    }

    @Override // android.view.inputmethod.InputConnectionWrapper, android.view.inputmethod.InputConnection
    public final boolean commitContent(InputContentInfo inputContentInfo, int i, Bundle bundle) {
        d_2 compositeHolder;
        e_2 payloadBuilder;
        if (inputContentInfo == null) {
            compositeHolder = null;
        } else {
            compositeHolder = new d_2(6, new d_2(5, inputContentInfo));
        }
        ActivityResultHandler activityResultHandler = this.callback;
        Bundle extras = bundle;
        // Bit 1 is INPUT_CONTENT_GRANT_READ_URI_PERMISSION; read permission is requested first,
        // and if that throws, the content goes to the wrapped connection.
        if ((i & 1) != 0) {
            try {
                ((InputContentInfo) ((d_2) compositeHolder.b).b).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return super.commitContent(inputContentInfo, i, bundle);
            }
        }
        if ((i & 1) != 0) {
            InputContentInfo permittedInfo = (InputContentInfo) ((d_2) compositeHolder.b).b;
            // The extras bundle is copied rather than changed in place, and the content info is
            // added under the androidx key.
            if (bundle != null) {
                extras = new Bundle(bundle);
            } else {
                extras = new Bundle();
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", permittedInfo);
        }
        ClipData clipData = new ClipData(((InputContentInfo) ((d_2) compositeHolder.b).b).getDescription(), new ClipData.Item(((InputContentInfo) ((d_2) compositeHolder.b).b).getContentUri()));
        // API 31 and later use one builder type and older versions the other; both get the same
        // clip and the same value 2.
        if (Build.VERSION.SDK_INT >= 31) {
            payloadBuilder = new d_2(clipData, 2);
        } else {
            f_2 legacyBuilder = new f_2();
            payloadBuilder = legacyBuilder;
            legacyBuilder.b = clipData;
            legacyBuilder.c = 2;
        }
        payloadBuilder.f(((InputContentInfo) ((d_2) compositeHolder.b).b).getLinkUri());
        payloadBuilder.b(extras);
        // The wrapped connection sees the content only when this call returns non-null.
        if (O_2.f((w_2) activityResultHandler.host, payloadBuilder.o()) == null) {
            return true;
        }
        return super.commitContent(inputContentInfo, i, bundle);
    }
}
