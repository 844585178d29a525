// Stand-in for the android-libarchive library's ArchiveException (me.zhanghai.android.libarchive):
// the failure its Archive calls throw. The library's native part cannot load on the JVM; see Archive.
package me.zhanghai.android.libarchive;

public class ArchiveException extends Exception {
    public ArchiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
