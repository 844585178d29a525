/*
 * Adapts a Kotlin Function0 payload to a Runnable so it can be posted to an Android Handler.
 */
package app.archive;

import kotlin.jvm.functions.Function0;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object payload;

    public DispatchRunnable(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch(mode) {
            // Mode 0 casts the payload to Function0 and invokes it, so any other payload type
            // throws ClassCastException; any other mode makes run do nothing.
            case 0 -> {
                ((Function0) payload).invoke();
            }
        }
    }
}
