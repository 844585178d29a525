/*
 * FileTail case that carries a Driver. Equality and hash depend only on that driver.
 */
package app.ui2;

import app.util.Checks;

public final class Done extends FileTail {
	public final Driver driver;

	public Done(Driver driver) {
		this.driver = driver;
	}

	@Override
	public final boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		if(!(other instanceof Done)) {
			return false;
		}
		Done done = (Done)other;
		return Checks.areEqual(this.driver, done.driver);
	}

	@Override
	public final int hashCode() {
		// Calls the driver's own hashCode, so a Done built with a null driver throws here.
		return this.driver.hashCode();
	}

	@Override
	public final String toString() {
		return "Done(driver=" + this.driver + ")";
	}
}
