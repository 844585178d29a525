/*
 * Sums the bytes written during staging and maps the sum onto the 0 to 85 percent range of
 * capacity. It emits an InstallProgress through the sink only when the percent or the detail
 * string changes. setProgress emits right away for any phase and resets the remembered values that
 * later addBytes calls compare against. Both addBytes and setProgress report the running total and
 * the capacity.
 */
package app.install;

import app.util.Checks;

import util.MathUtil;

import app.ui2.ActionHandler;

import app.ui2.StartupTask;

/** Counts staged bytes and reports progress only when the percent or the detail changes. */
public final class ProgressTracker {
    public final long capacity;
    public final ActionHandler sink;
    public final StartupTask cancelFlag;
    /**
     * It starts at -1, outside the 0 to 85 range, so the first addBytes call always emits.
     */
    public int lastPercent;
    public String lastDetail;
    public long total;

    public ProgressTracker(long capacity, ActionHandler actionHandler, StartupTask startupTask) {
        this.capacity = capacity;
        this.sink = actionHandler;
        this.cancelFlag = startupTask;
        this.lastPercent = -1;
        this.lastDetail = "";
    }

    public final void addBytes(long count, String detail) {
        Checks.checkNotNull(detail, "detail");
        // Cancellation is checked before counting, so bytes from a cancelled call are never added.
        if (((Boolean) this.cancelFlag.create()).booleanValue()) {
            throw new CancelledException();
        }
        long total = 0L;
        try {
            // On overflow the total saturates at Long.MAX_VALUE instead of wrapping to a negative
            // value.
            total = Math.addExact(this.total, count);
        } catch (ArithmeticException overflow) {
            total = Long.MAX_VALUE;
        }
        this.total = total;
        // Staging covers the first 85 percent of the overall progress.
        int k = MathUtil.clamp((int) ((total * 85) / this.capacity), 0, 85);
        if (k != this.lastPercent || !detail.equals(this.lastDetail)) {
            this.lastPercent = k;
            this.lastDetail = detail;
            this.sink.emit(new InstallProgress(InstallPhase.STAGING, k, detail, this.total, this.capacity));
        }
    }

    /**
     * This method does not check cancellation or compare values, so every call emits.
     */
    public final void setProgress(InstallPhase installPhase, int percent, String detail) {
        this.lastPercent = percent;
        this.lastDetail = detail;
        this.sink.emit(new InstallProgress(installPhase, percent, detail, this.total, this.capacity));
    }
}
