// Stand-in for outside code that MainActivity calls at startup (com.android.support.Main).
// Its real library is not part of this project and cannot be had; this plain stand-in does nothing.
package com.android.support;

import android.content.Context;

public final class Main {
    private Main() {
    }

    public static void Start(Context context) {
    }
}
