/*
 * Value holder pairing an API string, a Regex for matching an asset and a pinned string. Equality
 * and hash use all three fields.
 */
package app.ui2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class Source {
	public final String api;
	public final Regex asset;
	public final String pinned;

	public Source(String api, Regex asset, String pinned) {
		this.api = api;
		this.asset = asset;
		this.pinned = pinned;
	}

	@Override
	public final boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(!(obj instanceof Source)) {
			return false;
		}
		Source source = (Source) obj;
		return Intrinsics.areEqual(this.api, source.api)
				&& Intrinsics.areEqual(this.asset, source.asset)
				&& Intrinsics.areEqual(this.pinned, source.pinned);
	}

	@Override
	public final int hashCode() {
		// Combines api, asset and pinned with multiplier 31, in that order. Each field is hashed
		// directly, so all three must be non-null.
		return this.pinned.hashCode() + ((this.asset.hashCode() + (this.api.hashCode() * 31)) * 31);
	}

	@Override
	public final String toString() {
		return "Source(api=" + this.api + ", asset=" + this.asset + ", pinned=" + this.pinned + ")";
	}
}
