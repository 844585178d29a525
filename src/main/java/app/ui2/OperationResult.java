/*
 * Outcome of an operation. A null failure kind means success, and an optional detail string can
 * accompany either outcome.
 */
package app.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class OperationResult {
	/** Null on success. */
	public final FailureKind failure;
	public final String detail;

	/**
	 * Bit 0 of the int selects success: (BUSY, 1) yields a null failure, while (BUSY, 0) keeps
	 * BUSY. Detail is null in both cases.
	 */
	public OperationResult(FailureKind failure, int i) {
		this((i & 1) != 0 ? null : failure, null);
	}

	public OperationResult(FailureKind failure, String detail) {
		this.failure = failure;
		this.detail = detail;
	}

	@Override
	public final boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		if(!(other instanceof OperationResult)) {
			return false;
		}
		OperationResult that = (OperationResult)other;
		return this.failure == that.failure
				&& Intrinsics.areEqual(this.detail, that.detail);
	}

	@Override
	public final int hashCode() {
		// Both fields may be null, so each contributes 0 in that case instead of throwing.
		int result = (this.failure == null ? 0 : this.failure.hashCode()) * 31;
		return result + (this.detail != null ? this.detail.hashCode() : 0);
	}

	@Override
	public final String toString() {
		return "OperationResult(failure=" + this.failure + ", detail=" + this.detail + ")";
	}
}
