package app.archive;

import java.util.List;

/** An archive given as a list of file names. */
public final class NameListSource implements ArchiveInput {
    /**
     * Each element must be a String, because the reader casts every name and encodes it as UTF-8.
     */
    public final List names;

    public NameListSource(List names) {
        this.names = names;
    }
}
