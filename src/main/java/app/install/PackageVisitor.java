/*
 * A one-argument function that takes an StfsPackage and writes it through the static
 * PatchInstaller.writeEntry. It passes along the slot size, target file, progress tracker and
 * cancel flag captured when it was built. It returns Unit.INSTANCE, so callers that use it as a
 * Kotlin Function1 get a value back.
 */
package app.install;

import app.archive.StfsPackage;

import kotlin.jvm.functions.Function1;

import app.util.Checks;

import kotlin.Unit;

import app.ui2.StartupTask;

import java.io.File;

public final class PackageVisitor implements Function1 {
    /**
     * kind picks the switch branch in invoke.
     */
    public final int kind;
    public final PatchInstaller writer;
    public final SlotSize options;
    public final File file;
    public final ProgressTracker tracker;
    public final StartupTask cancelFlag;

    public PackageVisitor(PatchInstaller patchInstaller, SlotSize slotSize, File file, ProgressTracker progressTracker, StartupTask startupTask, int kind) {
        this.kind = kind;
        this.writer = patchInstaller;
        this.options = slotSize;
        this.file = file;
        this.tracker = progressTracker;
        this.cancelFlag = startupTask;
    }

    /**
     * A null or non-StfsPackage argument fails, either at the cast or at the null check, before
     * anything is written.
     */
    @Override // app.function.Mapper
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                StfsPackage pkg = (StfsPackage) obj;
                Checks.checkNotNull(pkg, "pkg");
                PatchInstaller installer = this.writer;
                SlotSize slotSize = this.options;
                File file = this.file;
                ProgressTracker track = this.tracker;
                StartupTask cancelFlag = this.cancelFlag;
                // getClass() throws NullPointerException when writer is null, because the static
                // writeEntry call does not use the instance.
                installer.getClass();
                PatchInstaller.writeEntry(pkg, slotSize, file, track, cancelFlag);
                return Unit.INSTANCE;
            // Runs the same steps as case 0 for every kind other than 0.
            default:
                StfsPackage pkg2 = (StfsPackage) obj;
                Checks.checkNotNull(pkg2, "pkg");
                PatchInstaller installer2 = this.writer;
                SlotSize slotSize2 = this.options;
                File file2 = this.file;
                ProgressTracker track2 = this.tracker;
                StartupTask cancelFlag2 = this.cancelFlag;
                installer2.getClass();
                PatchInstaller.writeEntry(pkg2, slotSize2, file2, track2, cancelFlag2);
                return Unit.INSTANCE;
        }
    }
}
