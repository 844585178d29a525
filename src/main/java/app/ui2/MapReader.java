package app.ui2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.text.StringsKt;

/**
 * Reads one properties map for the report: the first of several keys that holds a value, and
 * afterwards the entries that no lookup asked for.
 */
public final class MapReader {
    public final Map map;
    public final Set<String> asked = new HashSet<>();

    public MapReader(Map map) {
        this.map = map;
    }

    /** The value of the first key present with a non-blank value, or null. */
    public final String firstOf(String[] keys) {
        String found = null;
        for (String key : keys) {
            asked.add(key);
            Object value = map.get(key);
            if (found == null && value != null && !StringsKt.isBlank(value.toString())) {
                found = value.toString();
            }
        }
        return found;
    }

    /** The entries whose keys no firstOf call named, as (key, value) pairs in map order. */
    public final List<Pair> pairs() {
        ArrayList<Pair> list = new ArrayList<>();
        for (Object entry : map.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            String key = String.valueOf(e.getKey());
            if (!asked.contains(key)) {
                list.add(new Pair(key, String.valueOf(e.getValue())));
            }
        }
        return list;
    }
}
