/*
 * Per-slot entry of a Journal: which slot, its swap state, the hadActive flag, and the target,
 * staged, backup and previous-backup paths. Only state can change after construction; equals,
 * hashCode and toString cover all eight fields.
 */
package app.install;

import java.util.Objects;

public final class JournalSlot {
    public final InstallSlot slot;
    /**
     * Not final, so it can be changed in place; Journal.write records the value it holds when
     * called.
     */
    public SlotState state;
    public final boolean hadActive;
    /**
     * backup, staged, previousBackup and previousBackupTemp may be null; Journal.write omits them
     * then and hashCode counts them as zero.
     */
    public final String backup;
    public final String previousBackup;
    public final String previousBackupTemp;
    public final String staged;
    /**
     * target is always written by Journal.write and hashed without a null check, so it is expected
     * to be set.
     */
    public final String target;

    /**
     * After slot and state, the arguments are hadActive, target, staged, backup, previousBackup
     * and previousBackupTemp in that order.
     */
    public JournalSlot(InstallSlot slot, SlotState state, boolean z, String str, String str2, String str3, String str4, String str5) {
        this.slot = slot;
        this.state = state;
        this.hadActive = z;
        this.target = str;
        this.staged = str2;
        this.backup = str3;
        this.previousBackup = str4;
        this.previousBackupTemp = str5;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JournalSlot)) {
            return false;
        }
        JournalSlot journalSlot = (JournalSlot) other;
        // Paths compare by content with Objects.equals, so two entries with the same paths, null
        // ones included, are equal.
        if (this.slot != journalSlot.slot || this.state != journalSlot.state || this.hadActive != journalSlot.hadActive || !Objects.equals(this.target, journalSlot.target) || !Objects.equals(this.staged, journalSlot.staged) || !Objects.equals(this.backup, journalSlot.backup) || !Objects.equals(this.previousBackup, journalSlot.previousBackup) || !Objects.equals(this.previousBackupTemp, journalSlot.previousBackupTemp)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        InstallSlot installSlot = this.slot;
        int hashCode = installSlot.hashCode() * 31;
        SlotState slotState = this.state;
        int hashBoolean = ((hashCode + slotState.hashCode()) * 31 + Boolean.hashCode(this.hadActive)) * 31;
        int hashString = (hashBoolean + this.target.hashCode()) * 31;
        String str = this.staged;
        int i = 0;
        // A null path contributes 0 before the next multiply by 31, so absent paths still keep the
        // later fields at the same weight.
        int hashCode2 = (hashString + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.backup;
        int hashCode3 = (hashCode2 + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.previousBackup;
        int hashCode4 = (hashCode3 + (str3 == null ? 0 : str3.hashCode())) * 31;
        String str4 = this.previousBackupTemp;
        if (str4 != null) {
            i = str4.hashCode();
        }
        return hashCode4 + i;
    }

    @Override
    public final String toString() {
        InstallSlot installSlot = this.slot;
        SlotState slotState = this.state;
        boolean z = this.hadActive;
        String str = this.target;
        String str2 = this.staged;
        String str3 = this.backup;
        String str4 = this.previousBackup;
        String str5 = this.previousBackupTemp;
        StringBuilder sb = new StringBuilder("JournalSlot(slot=");
        sb.append(installSlot);
        sb.append(", state=");
        sb.append(slotState);
        sb.append(", hadActive=");
        sb.append(z);
        sb.append(", target=");
        sb.append(str);
        sb.append(", staged=");
        sb.append(str2);
        sb.append(", backup=");
        sb.append(str3);
        sb.append(", previousBackup=");
        sb.append(str4);
        sb.append(", previousBackupTemp=");
        sb.append(str5);
        sb.append(")");
        return sb.toString();
    }
}
