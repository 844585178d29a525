package app.install;

/** How an install, restore or removal ended: a [Success], a [Failed] or a [Cancelled]. */
public abstract sealed class InstallResult permits Success, Failed, Cancelled {
}
