package app.ui2;

import android.os.Handler;
import android.os.Looper;

import files.FileIO;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import java.io.File;

/**
 * Lazy initializer values chosen by mode: main-thread handlers, the current
 * process name ("game" or "launcher") and startup patch recovery.
 */
public final class ProcessNameProvider implements Function0 {

    public final int mode;

    public ProcessNameProvider(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                Looper mainLooper = Looper.getMainLooper();
                return mainLooper != null ? new Handler(mainLooper) : null;
            }
            case 1: {
                String name = "";
                try {
                    name = StringsKt.trim(FileIO.readText(new File("/proc/self/cmdline")), '\u0000');
                } catch (Throwable t) {
                    // unreadable cmdline: treated as the launcher process
                }
                return StringsKt.endsWith(name, ":game", false)
                        ? "game"
                        : "launcher";
            }
            case 2: {
                try {
                    throw new IllegalStateException("no release feed");
                } catch (Throwable t) {
                    return Unit.INSTANCE;
                }
            }
            case 3: {
                try {
                    GameSupport.recoverInterruptedPatch();
                } catch (Throwable t) {
                    // recovery is best effort; the UI can still initialise.
                }
                return Unit.INSTANCE;
            }
            case 4: {
                String name = "";
                try {
                    name = StringsKt.trim(FileIO.readText(new File("/proc/self/cmdline")), '\u0000');
                } catch (Throwable t) {
                    // unreadable cmdline: treated as the launcher process
                }
                return StringsKt.endsWith(name, ":game", false)
                        ? "game"
                        : "launcher";
            }
            case 5: {
                Looper mainLooper = Looper.getMainLooper();
                return mainLooper != null ? new Handler(mainLooper) : null;
            }
            default: {
                return Boolean.FALSE;
            }
        }
    }
}
