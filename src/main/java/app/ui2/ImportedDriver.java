/*
 * Successful result of DriverImporter.importDriver, carrying the installed Driver. Equality,
 * hashing and the string form all delegate to that driver, so two results are equal exactly when
 * their drivers are equal.
 */
package app.ui2;

import app.util.Checks;

public final class ImportedDriver extends GameSupport {

  public final Driver driver;

  public ImportedDriver(Driver driver) {
    this.driver = driver;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof ImportedDriver)) return false;
    ImportedDriver importedDriver = (ImportedDriver) obj;
    if (!Checks.areEqual(this.driver, importedDriver.driver)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return this.driver.hashCode();
  }

  @Override
  public final String toString() {
    return "Imported(driver=" + this.driver + ")";
  }
}
