/*
 * Immutable value describing storage under one root: a size for each of nine slots, free and total
 * bytes, the measurement time and an optional problem text. Equality, hashing and the text form
 * cover all fourteen fields, so two snapshots that differ only in measuredAt are unequal.
 */
package app.archive;

import java.io.File;
import java.util.Objects;

/** A snapshot of the storage use under a root, by slot. */
public final class StorageFacts {

    /** The root the facts describe. */
    public final File root;

    /**
     * One size per slot; the slots are independent fields and are neither summed nor checked
     * against totalBytes here.
     */
    public final SlotSize game;
    public final SlotSize dlc;
    public final SlotSize saves;
    public final SlotSize saveBackups;
    public final SlotSize patchBackups;
    public final SlotSize staging;
    public final SlotSize shaders;
    public final SlotSize logs;
    public final SlotSize captures;

    /** Free bytes. */
    public final long freeBytes;
    /** Total bytes. */
    public final long totalBytes;
    /** When this was measured. */
    public final long measuredAt;

    /** What went wrong while measuring, or `null`. */
    public final String problem;

    /**
     * Stores the arguments as given, without checking them; the argument order matches the field
     * order.
     */
    public StorageFacts(
            File root, SlotSize game, SlotSize dlc, SlotSize saves,
            SlotSize saveBackups, SlotSize patchBackups, SlotSize staging,
            SlotSize shaders, SlotSize logs, SlotSize captures,
            long freeBytes, long totalBytes, long measuredAt, String problem
    ) {
        this.root = root;
        this.game = game;
        this.dlc = dlc;
        this.saves = saves;
        this.saveBackups = saveBackups;
        this.patchBackups = patchBackups;
        this.staging = staging;
        this.shaders = shaders;
        this.logs = logs;
        this.captures = captures;
        this.freeBytes = freeBytes;
        this.totalBytes = totalBytes;
        this.measuredAt = measuredAt;
        this.problem = problem;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StorageFacts)) {
            return false;
        }
        StorageFacts other = (StorageFacts) o;
        // Object fields are compared null-safely and the three longs by value; every field must
        // match for two snapshots to be equal.
        return Objects.equals(root, other.root)
                && Objects.equals(game, other.game)
                && Objects.equals(dlc, other.dlc)
                && Objects.equals(saves, other.saves)
                && Objects.equals(saveBackups, other.saveBackups)
                && Objects.equals(patchBackups, other.patchBackups)
                && Objects.equals(staging, other.staging)
                && Objects.equals(shaders, other.shaders)
                && Objects.equals(logs, other.logs)
                && Objects.equals(captures, other.captures)
                && freeBytes == other.freeBytes
                && totalBytes == other.totalBytes
                && measuredAt == other.measuredAt
                && Objects.equals(problem, other.problem);
    }

    @Override
    public final int hashCode() {
        // Unlike equals, this calls hashCode directly on root and the nine slot sizes, so it
        // requires them to be non-null; only problem is null-checked and hashes as 0 when absent.
        // Each step multiplies the running value by 31 before adding the next field's hash, so the
        // field order affects the result.
        int result = root.hashCode();
        result = result * 31 + game.hashCode();
        result = result * 31 + dlc.hashCode();
        result = result * 31 + saves.hashCode();
        result = result * 31 + saveBackups.hashCode();
        result = result * 31 + patchBackups.hashCode();
        result = result * 31 + staging.hashCode();
        result = result * 31 + shaders.hashCode();
        result = result * 31 + logs.hashCode();
        result = result * 31 + captures.hashCode();
        result = result * 31 + Long.hashCode(freeBytes);
        result = result * 31 + Long.hashCode(totalBytes);
        result = result * 31 + Long.hashCode(measuredAt);
        result = result * 31 + (problem == null ? 0 : problem.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        // Lists every field in declaration order as name=value pairs; a null problem is printed as
        // null.
        return "StorageFacts(root=" + root + ", game=" + game + ", dlc=" + dlc + ", saves=" + saves
                + ", saveBackups=" + saveBackups + ", patchBackups=" + patchBackups + ", staging=" + staging
                + ", shaders=" + shaders + ", logs=" + logs + ", captures=" + captures
                + ", freeBytes=" + freeBytes + ", totalBytes=" + totalBytes + ", measuredAt=" + measuredAt
                + ", problem=" + problem + ")";
    }
}
