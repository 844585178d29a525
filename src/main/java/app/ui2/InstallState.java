package app.ui2;

import app.install.InstallProgress;
import app.install.InstallResult;

/**
 * What the install service last published: the latest progress, the final outcome once there is
 * one, and whether an install is still running.
 */
public final class InstallState {
    public final InstallProgress progress;
    public final InstallResult outcome;
    public final boolean active;

    public InstallState(InstallProgress progress, InstallResult outcome, boolean active) {
        this.progress = progress;
        this.outcome = outcome;
        this.active = active;
    }
}
