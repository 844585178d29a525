/*
 * Value holder describing one patch. It records names, dates, sizes, completeness, the file name,
 * details of the dp part (size, readability, SHA-256 text), the driver source, a manifest list, a
 * label and a DataLayout. equals and hashCode cover all fifteen fields.
 */
package app.ui2;

import app.prefs.HashStringUtils;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class PatchData {
	public final String name;
	public final String source;
	public final String date;
	public final int cpk;
	public final long bytes;
	public final int entries;
	public final boolean complete;
	public final String fileName;
	public final long dpBytes;
	public final boolean dpReadable;
	public final DriverSource provenance;
	public final List manifest;
	public final String dpSha256;
	public final String sourceLabel;
	public final DataLayout layout;

	public PatchData(String name, String source, String date, int cpk, long bytes,
			int entries, boolean complete, String fileName, long dpBytes, boolean dpReadable,
			DriverSource provenance, List manifest, String dpSha256, String sourceLabel, DataLayout layout) {
		this.name = name;
		this.source = source;
		this.date = date;
		this.cpk = cpk;
		this.bytes = bytes;
		this.entries = entries;
		this.complete = complete;
		this.fileName = fileName;
		this.dpBytes = dpBytes;
		this.dpReadable = dpReadable;
		this.provenance = provenance;
		this.manifest = manifest;
		this.dpSha256 = dpSha256;
		this.sourceLabel = sourceLabel;
		this.layout = layout;
	}

	@Override
	public final boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		if(!(other instanceof PatchData)) {
			return false;
		}
		PatchData that = (PatchData)other;
		// Strings and the manifest list use null-tolerant equality. provenance and layout are
		// enums and are compared by identity, while numbers and flags are compared by value.
		return Intrinsics.areEqual(this.name, that.name)
				&& Intrinsics.areEqual(this.source, that.source)
				&& Intrinsics.areEqual(this.date, that.date)
				&& this.cpk == that.cpk
				&& this.bytes == that.bytes
				&& this.entries == that.entries
				&& this.complete == that.complete
				&& Intrinsics.areEqual(this.fileName, that.fileName)
				&& this.dpBytes == that.dpBytes
				&& this.dpReadable == that.dpReadable
				&& this.provenance == that.provenance
				&& Intrinsics.areEqual(this.manifest, that.manifest)
				&& Intrinsics.areEqual(this.dpSha256, that.dpSha256)
				&& Intrinsics.areEqual(this.sourceLabel, that.sourceLabel)
				&& this.layout == that.layout;
	}

	@Override
	public final int hashCode() {
		// Folds the fields with multiplier 31 in declaration order, through the HashStringUtils
		// helpers for strings, numbers and flags.
		int result = this.name.hashCode() * 31;
		result = HashStringUtils.hashString(this.source, result, 31);
		result = HashStringUtils.hashString(this.date, result, 31);
		result = HashStringUtils.hashInt(this.cpk, result, 31);
		result = HashStringUtils.hashLong(this.bytes, result, 31);
		result = HashStringUtils.hashInt(this.entries, result, 31);
		result = HashStringUtils.hashBoolean(result, 31, this.complete);
		result = HashStringUtils.hashString(this.fileName, result, 31);
		result = HashStringUtils.hashLong(this.dpBytes, result, 31);
		result = HashStringUtils.hashBoolean(result, 31, this.dpReadable);
		// provenance, manifest and layout are hashed by calling their hashCode directly. Hashing
		// therefore throws if any of them, or name, is null, even though equals tolerates nulls.
		result = (this.provenance.hashCode() + result) * 31;
		result = (this.manifest.hashCode() + result) * 31;
		result = HashStringUtils.hashString(this.dpSha256, result, 31);
		result = HashStringUtils.hashString(this.sourceLabel, result, 31);
		return this.layout.hashCode() + result;
	}

	@Override
	public final String toString() {
		return "PatchData(name=" + this.name + ", source=" + this.source + ", date=" + this.date
				+ ", cpk=" + this.cpk + ", bytes=" + this.bytes + ", entries=" + this.entries
				+ ", complete=" + this.complete + ", fileName=" + this.fileName
				+ ", dpBytes=" + this.dpBytes + ", dpReadable=" + this.dpReadable
				+ ", provenance=" + this.provenance + ", manifest=" + this.manifest + ", dpSha256=" + this.dpSha256
				+ ", sourceLabel=" + this.sourceLabel + ", layout=" + this.layout + ")";
	}
}
