package app.ui2;

/**
 * A backup kept for one slot: the previous patch (Patch) or the previous edit data (Edit).
 */
public abstract class BackupItem {
    public abstract String getDescription();

    public abstract String getLabel();

    public abstract long getTotalBytes();
}
