// Stand-in for outside code that MainActivity calls at startup (io.avm.r7.StartupHook).
// Its real library is not part of this project and cannot be had; this plain stand-in does nothing.
package io.avm.r7;

import android.content.Context;

public final class StartupHook {
    private StartupHook() {
    }

    public static void attach(Context context) {
    }
}
