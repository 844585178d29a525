package app.ui2;

/**
 * Result of a driver import (DriverImporter.importDriver): the imported driver (ImportedDriver)
 * or the reason it was refused (Failed2).
 */
public abstract class DriverImportResult {
}
