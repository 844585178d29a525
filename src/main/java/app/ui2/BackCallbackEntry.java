package app.ui2;

import app.base.BaseActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An activity payload starts enabled with the caller's kind.
 */
public final class BackCallbackEntry {
    public final CopyOnWriteArrayList callbacks;
    public boolean enabled;
    public androidx.activity.y_2 dispatcher;
    public int kind;
    public Object payload;

    public BackCallbackEntry(BaseActivity payload, int kind) {
        this(true);
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * This payload always starts disabled with kind 4.
     */
    public BackCallbackEntry(androidx.fragment.app.o_2 payload) {
        this(false);
        this.kind = 4;
        this.payload = payload;
    }

    public BackCallbackEntry(boolean z) {
        this.enabled = z;
        this.callbacks = new CopyOnWriteArrayList();
    }
}
