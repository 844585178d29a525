/*
 * Supplies daemon threads for background executors, naming each by the mode set at construction so
 * it can be told apart; as daemons they do not keep the process alive.
 */
package app.ui2;

import java.util.concurrent.ThreadFactory;

/**
 * Executor thread factories. Each builds a daemon thread with a constant name.
 */
public final class DaemonThreadFactory implements ThreadFactory {

    public final int mode;

    public DaemonThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable block) {
        // Mode 0 names threads for diagnostics export and 1 for patch installs; any other value,
        // not only 2, names them for the patches dashboard.
        switch (mode) {
            case 0: {
                final Thread thread = new Thread(block, "diagnostics-export");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                final Thread thread = new Thread(block, "patch-install");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                final Thread thread = new Thread(block, "patches-dashboard");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
