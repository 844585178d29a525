/*
 * Opens a new input stream on one file from a list each time it is invoked; the caller owns and
 * must close each stream.
 */
package app.ui2;

import kotlin.jvm.functions.Function0;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public final class FileStreamSupplier implements Function0 {
    public final List files;
    public final int index;

    /**
     * index counts from 1: index 1 opens the first file, and 0 fails with an index error.
     */
    public FileStreamSupplier(List list, int i) {
        this.files = list;
        this.index = i;
    }

    @Override
    public final Object invoke() {
        try {
            List list = this.files;
            return new FileInputStream((File) list.get(this.index - 1));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions unchanged, without wrapping them
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The unchecked cast to T lets a checked exception such as FileNotFoundException leave
        // invoke, which declares none.
        throw (T) th;
    }
}
