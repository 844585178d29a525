/*
 * Lists the layout values that PatchData stores in its layout field.
 */
package app.ui2;

public enum DataLayout {
		ABSENT,
		EMPTY,
		DP_ONLY,
		NO_DP,
		WITH_DP
}
