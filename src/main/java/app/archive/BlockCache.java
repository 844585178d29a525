/*
 * A LinkedHashMap from an Integer block number to its byte[] data. After any insert that takes the
 * size past 8, it evicts the eldest entry. With accessOrder true, as StfsPackage builds it, the
 * eldest entry is the least recently read one.
 */
package app.archive;

/// A bounded LRU of data blocks, keyed by block number, holding at most 8.
public final class BlockCache extends java.util.LinkedHashMap {
    @Override
    public final boolean removeEldestEntry(java.util.Map.Entry v) {
        return super.size() > 8;
    }
    /**
     * These typed overrides return false or null for keys that are not Integer and values that are
     * not byte[], instead of passing them on to the map.
     */
    public boolean containsKey(Object k) { return (k instanceof java.lang.Integer) && super.containsKey((java.lang.Integer) k); }
    public boolean containsValue(Object v) { return (v instanceof byte[]) && super.containsValue((byte[]) v); }
    public Object get(Object k) { return (k instanceof java.lang.Integer) ? (byte[]) super.get((java.lang.Integer) k) : null; }
    public Object getOrDefault(Object k, Object defaultValue) { return (k instanceof java.lang.Integer) ? (byte[]) super.getOrDefault((java.lang.Integer) k, (byte[]) defaultValue) : defaultValue; }
    public Object remove(Object k) { return (k instanceof java.lang.Integer) ? (byte[]) super.remove((java.lang.Integer) k) : null; }
    public boolean remove(Object k, Object v) { return (k instanceof java.lang.Integer) && (v instanceof byte[]) && super.remove((java.lang.Integer) k, (byte[]) v); }

    /**
     * accessOrder must be true for eviction to follow recent use; with false, blocks leave in
     * insertion order.
     */
    public BlockCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
