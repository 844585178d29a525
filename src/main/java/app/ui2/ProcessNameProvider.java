package app.ui2;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Lazy initializer values chosen by mode: main-thread handlers, the current
 * process name ("game" or "launcher") and startup patch recovery.
 */
public final class ProcessNameProvider implements g0.a_2 {

    public final int mode;

    public ProcessNameProvider(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0: {
                Looper mainLooper = Looper.getMainLooper();
                return mainLooper != null ? new Handler(mainLooper) : null;
            }
            case 1: {
                String name = "";
                try {
                    name = p0.g.v0(e0.m_2.S(new File("/proc/self/cmdline")), '\u0000');
                } catch (Throwable t) {
                    // unreadable cmdline: treated as the launcher process
                }
                return p0.o_2.N(name, ":game", false)
                        ? "game"
                        : "launcher";
            }
            case 2: {
                try {
                    throw new IllegalStateException("no release feed");
                } catch (Throwable t) {
                    return V.f_2.c;
                }
            }
            case 3: {
                try {
                    GameSupport.recoverInterruptedPatch();
                } catch (Throwable t) {
                    // recovery is best effort; the UI can still initialise.
                }
                return V.f_2.c;
            }
            case 4: {
                String name = "";
                try {
                    name = p0.g.v0(e0.m_2.S(new File("/proc/self/cmdline")), '\u0000');
                } catch (Throwable t) {
                    // unreadable cmdline: treated as the launcher process
                }
                return p0.o_2.N(name, ":game", false)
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
