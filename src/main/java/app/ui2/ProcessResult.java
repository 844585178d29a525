package app.ui2;

/** How one logcat run ended: its exit code, the bytes it wrote and its stderr (or the failure). */
public final class ProcessResult {
    public final int exitCode;
    public final long bytes;
    public final String stderr;

    public ProcessResult(int exitCode, long bytes, String stderr) {
        this.exitCode = exitCode;
        this.bytes = bytes;
        this.stderr = stderr;
    }
}
