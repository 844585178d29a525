/*
 * Persistent record of an install transaction: id, operation, phase, creation time, optional work
 * path and per-slot entries. write flattens it into a Properties file and replaces the journal on
 * disk in one move, so the mutable phase and slot states can be written again after each change.
 */
package app.install;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Properties;

public final class Journal {
    public final long created;
    public final String installId;
    public final Operation op;
    public JournalPhase phase;
    public final ArrayList slots;
    public final String work;

    /**
     * Alias for write with the same behaviour and exceptions.
     */
    public final void save(File file) { write(file); }

    public final void write(File file) {
        try {
            Properties properties = new Properties();
            properties.put("version", "1");
            String str = this.installId;
            properties.put("id", str);
            // The id is stored under both id and install.id with the same value.
            properties.put("install.id", str);
            properties.put("op", this.op.name());
            properties.put("phase", this.phase.name());
            properties.put("created", String.valueOf(this.created));
            String str2 = this.work;
            // Optional values are left out rather than stored as null, because Properties rejects
            // null values.
            if (str2 != null) {
                properties.put("work", str2);
            }
            ArrayList arrayList = this.slots;
            properties.put("slot.count", String.valueOf(arrayList.size()));
            int i = 0;
            for (Object obj : arrayList) {
                int i2 = i + 1;
                JournalSlot journalSlot = (JournalSlot) obj;
                // Keys are prefixed by the slot's position, so the first slot writes slot.0.slot,
                // slot.0.state and so on, and slot.count tells a reader how many prefixes to
                // expect.
                String str3 = "slot." + i + ".";
                // The slot is stored by its label, such as patch, not by its enum name, while
                // state uses the SlotState name.
                properties.put(str3 + "slot", journalSlot.slot.label);
                properties.put(str3 + "state", journalSlot.state.name());
                properties.put(str3 + "hadActive", String.valueOf(journalSlot.hadActive));
                properties.put(str3 + "target", journalSlot.target);
                String str4 = journalSlot.staged;
                if (str4 != null) {
                    properties.put(str3 + "staged", str4);
                }
                String str5 = journalSlot.backup;
                if (str5 != null) {
                    properties.put(str3 + "backup", str5);
                }
                String str6 = journalSlot.previousBackup;
                if (str6 != null) {
                    properties.put(str3 + "previousBackup", str6);
                }
                String str7 = journalSlot.previousBackupTemp;
                if (str7 != null) {
                    properties.put(str3 + "previousBackupTemp", str7);
                }
                i = i2;
            }
            // Write to a temporary file first, then move it over the journal.
            File file2 = new File(file.getParentFile(), file.getName() + ".tmp");
            try (FileOutputStream fileOutputStream = new FileOutputStream(file2)) {
                properties.store(fileOutputStream, "PES 2018 patch transaction");
                // Syncing forces the bytes to storage before the move makes them the journal.
                fileOutputStream.getFD().sync();
            }
            try {
                Files.move(file2.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unused) {
                // File systems that cannot move atomically fall back to a plain replacing move.
                Files.move(file2.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any throwable, such as an IOException from the
        // move, reaches the caller unwrapped; the RuntimeException return type only lets callers
        // write throw.
        throw (T) thrown;
    }

    public Journal(String installId, Operation op, JournalPhase jPhase, ArrayList slots, long created, String work) {
        this.installId = installId;
        this.op = op;
        this.phase = jPhase;
        this.slots = slots;
        this.created = created;
        this.work = work;
    }
}
