/*
 * FileTail case that carries a failure reason. Equality and hash depend only on that text.
 */
package app.ui2;

import app.util.Checks;

public final class Failed extends FileTail {
	public final String reason;

	public Failed(String reason) {
		super();
		// Rejects a null reason at construction, which is what lets hashCode below call
		// reason.hashCode() without a check.
		Checks.checkNotNullParameter(reason, "reason");
		this.reason = reason;
	}

	@Override
	public final boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		if(!(other instanceof Failed)) {
			return false;
		}
		Failed failed = (Failed)other;
		return Checks.areEqual(this.reason, failed.reason);
	}

	@Override
	public final int hashCode() {
		return this.reason.hashCode();
	}

	@Override
	public final String toString() {
		return "Failed(reason=" + this.reason + ")";
	}
}
