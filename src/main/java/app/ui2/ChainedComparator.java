/*
 * Compares items in one of three ways chosen by kind. Kinds 0 and 1 first ask a delegate
 * comparator and, only on a tie, order two GameSource items. The remaining kind orders strings by
 * ranks looked up in a HashMap. A kind 1 delegate is itself a ChainedComparator, so comparators
 * can be stacked into a longer tie-break chain.
 */
package app.ui2;

import java.util.Comparator;
import java.util.HashMap;

import kotlin.comparisons.ComparisonsKt;

// kind 0: delegate comparator, then folders first.
// kind 1: delegate comparator, then larger sizes first.
// otherwise: rank lookup in a HashMap, higher rank first.
public final class ChainedComparator implements Comparator {
    public final int kind;
    /**
     * Cast inside compare according to kind: SortComparator for 0, ChainedComparator for 1, and a
     * HashMap of String to Integer otherwise. A mismatch throws ClassCastException only at the
     * first compare.
     */
    public final Object delegate;

    public ChainedComparator(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0: {
                SortComparator primary = (SortComparator) delegate;
                int cmp = primary.compare(a, b);
                // The arguments are swapped so that true sorts before false. If b.folder is true
                // and a.folder is false, compareValues(true, false) is positive, which places a
                // after b.
                return cmp != 0 ? cmp : ComparisonsKt.compareValues(Boolean.valueOf(((GameSource) b).folder), Boolean.valueOf(((GameSource) a).folder));
            }
            case 1: {
                ChainedComparator primary = (ChainedComparator) delegate;
                int cmp = primary.compare(a, b);
                // Again b and a are swapped, which gives descending size. If a has 100 bytes and b
                // has 200, compareValues(200, 100) is positive, so a goes after b.
                return cmp != 0 ? cmp : ComparisonsKt.compareValues(Long.valueOf(((GameSource) b).bytes), Long.valueOf(((GameSource) a).bytes));
            }
            default: {
                String b0 = (String) b;
                HashMap rank = (HashMap) delegate;
                Integer ri = (Integer) rank.get(b0);
                // A string missing from the map gets rank -1, so it sorts after every string
                // ranked 0 or higher, and two unranked strings compare equal.
                int rb = ri != null ? ri.intValue() : -1;
                Integer li = (Integer) rank.get((String) a);
                int ra = li != null ? li.intValue() : -1;
                return ComparisonsKt.compareValues(rb, ra);
            }
        }
    }
}
