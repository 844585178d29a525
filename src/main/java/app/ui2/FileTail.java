package app.ui2;

/**
 * Result of a driver download (DriverDownloader.downloadDriver): the imported driver (Done) or
 * the reason it failed (Failed).
 */
public abstract class FileTail {
}
