/*
 * Names the container kinds an archive source can report, including a plain folder and UNKNOWN.
 */
package app.archive;

public enum ArchiveFormat {
    FOLDER, ZIP, RAR, SEVEN_ZIP, UNKNOWN
}
