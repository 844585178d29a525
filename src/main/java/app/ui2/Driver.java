/*
 * Immutable value type describing a driver found in a directory: its folder, display texts,
 * library name, vendor and minimum API level. Equality, hashing and the string form all cover the
 * same eight fields, so two instances with the same folder and metadata compare equal and hash
 * alike, which makes them usable as set members or map keys.
 */
package app.ui2;

import app.prefs.HashStringUtils;
import app.util.Checks;

import java.io.File;

public final class Driver {
    public final String author;
    public final String description;
    public final File directory;
    public final String library;
    public final int minimumApi;
    public final String name;
    public final String vendor;
    public final String version;

    /**
     * No null checks are made here, but hashCode dereferences directory directly, so directory
     * must not be null.
     */
    public Driver(File directory, String name, String description, String author, String version, String library, String vendor, int minimumApi) {
        this.directory = directory;
        this.name = name;
        this.description = description;
        this.author = author;
        this.version = version;
        this.library = library;
        this.vendor = vendor;
        this.minimumApi = minimumApi;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Driver) {
                Driver other = (Driver) obj;
                // All eight fields must match: the reference fields through Checks.areEqual and
                // minimumApi through ==.
                if (Checks.areEqual(this.directory, other.directory) && Checks.areEqual(this.name, other.name) && Checks.areEqual(this.description, other.description) && Checks.areEqual(this.author, other.author) && Checks.areEqual(this.version, other.version) && Checks.areEqual(this.library, other.library) && Checks.areEqual(this.vendor, other.vendor) && this.minimumApi == other.minimumApi) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Starts from the directory hash times 31 and folds each string field in declaration order
        // through hashStep with factor 31, then adds minimumApi, whose Integer.hashCode is the
        // value itself; because the same fields feed equals, equal drivers always get equal
        // hashes.
        int hashCode = this.directory.hashCode() * 31;
        int hashCode2 = HashStringUtils.hashStep(this.name, hashCode, 31);
        int hashCode3 = HashStringUtils.hashStep(this.description, hashCode2, 31);
        int hashCode4 = HashStringUtils.hashStep(this.author, hashCode3, 31);
        int hashCode5 = HashStringUtils.hashStep(this.version, hashCode4, 31);
        int hashCode6 = HashStringUtils.hashStep(this.library, hashCode5, 31);
        int hashCode7 = HashStringUtils.hashStep(this.vendor, hashCode6, 31);
        return Integer.hashCode(this.minimumApi) + hashCode7;
    }

    @Override // java.lang.Object
    public final String toString() {
        // Lists every field by name, so the text changes whenever any compared field differs.
        return "Driver(directory=" + this.directory + ", name=" + this.name + ", description=" + this.description
                + ", author=" + this.author + ", version=" + this.version + ", library=" + this.library
                + ", vendor=" + this.vendor + ", minimumApi=" + this.minimumApi + ")";
    }
}
