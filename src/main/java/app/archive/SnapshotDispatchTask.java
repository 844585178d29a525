/*
 * Packages a callback and a Snapshot as a Kotlin Function0 so delivery can be run inline or
 * wrapped for a Handler; invoking it passes the snapshot to the callback and returns Unit.
 */
package app.archive;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SnapshotDispatchTask implements Function0 {
    public final int mode;
    public final Function1 callback;
    public final Snapshot snapshot;

    // Both modes hand the snapshot to the callback.
    public SnapshotDispatchTask(Function1 callback, Snapshot snapshot, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.snapshot = snapshot;
    }

    @Override
    public Object invoke() {
        final Snapshot snap = snapshot;
        switch(mode) {
            case 0 -> { callback.invoke(snap); }
            default -> { callback.invoke(snap); }
        };
        return Unit.INSTANCE;
    }
}
