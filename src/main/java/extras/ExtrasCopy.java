package extras;

/**
 * Copies the entries of another extras container.
 */
public final class ExtrasCopy extends ExtrasBase {
    public ExtrasCopy(ExtrasBase initialExtras) {
        h0.c.e(initialExtras, "initialExtras");
        // Entries are taken once, when the copy is built; the source's later changes are not seen
        // through it.
        map.putAll(initialExtras.map);
    }
}
