/*
 * Sorts strings by their counts in a shared map, highest count first. Keys missing from the map
 * count as 0.
 */
package app.ui2;

import java.util.Comparator;
import java.util.LinkedHashMap;

import kotlin.comparisons.ComparisonsKt;

public final class ValueComparator implements Comparator {
	public final int order;
	public final LinkedHashMap counts;

	public ValueComparator(LinkedHashMap linkedHashMap, int i) {
		this.order = i;
		this.counts = linkedHashMap;
	}

	@Override
	public final int compare(Object obj, Object obj2) {
		int i = this.order;
		LinkedHashMap linkedHashMap = this.counts;
		// Both branches compare the second key's count against the first key's count, which puts
		// larger counts first. For example, with counts a=3 and b=5, compare(a, b) is positive, so
		// b sorts before a.
		switch(i) {
			case 0: {
				String first = (String) obj;
				String second = (String) obj2;
				Integer secondCount = (Integer) linkedHashMap.get(second);
				int secondValue = secondCount != null ? secondCount.intValue() : 0;
				Integer firstCount = (Integer) linkedHashMap.get(first);
				return ComparisonsKt.compareValues(secondValue, firstCount != null ? firstCount.intValue() : 0);
			}
			default: {
				String first = (String) obj;
				String second = (String) obj2;
				Integer secondCount = (Integer) linkedHashMap.get(second);
				int secondValue = secondCount != null ? secondCount.intValue() : 0;
				Integer firstCount = (Integer) linkedHashMap.get(first);
				return ComparisonsKt.compareValues(secondValue, firstCount != null ? firstCount.intValue() : 0);
			}
		}
	}
}
