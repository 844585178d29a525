package app.archive;

import functions.Mapper;
import functions.Supplier;
import core.ResultSentinel;

public final class SnapshotDispatchTask implements Supplier {
    public final int mode;
    public final Mapper callback;
    public final Snapshot snapshot;

    // Both modes hand the snapshot to the callback.
    public SnapshotDispatchTask(Mapper callback, Snapshot snapshot, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.snapshot = snapshot;
    }

    @Override
    public Object get() {
        final Snapshot snap = snapshot;
        switch(mode) {
            case 0 -> { callback.accept(snap); }
            default -> { callback.accept(snap); }
        };
        // Always returns ResultSentinel.value, so the callback's outcome never reaches the caller
        // through this method.
        return ResultSentinel.value;
    }
}
