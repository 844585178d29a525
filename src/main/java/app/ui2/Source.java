package app.ui2;

public final class Source {
	public final String api;
	public final h0.h_2 asset;
	public final String pinned;

	public Source(String api, h0.h_2 asset, String pinned) {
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
		return h0.c.a(this.api, source.api)
				&& h0.c.a(this.asset, source.asset)
				&& h0.c.a(this.pinned, source.pinned);
	}

	@Override
	public final int hashCode() {
		// api, asset and pinned must all be non-null. The hash folds them in that order, matching
		// equals.
		return this.pinned.hashCode() + ((this.asset.hashCode() + (this.api.hashCode() * 31)) * 31);
	}

	@Override
	public final String toString() {
		return "Source(api=" + this.api + ", asset=" + this.asset + ", pinned=" + this.pinned + ")";
	}
}
