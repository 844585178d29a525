/*
 * Immutable value holder for one diagnostic report: app and device info, a creation time, a note,
 * file entries and many text and list sections. The mask constructor fills chosen sections with
 * defaults and delegates to the full constructor, which checks its arguments before assigning
 * them. copyWith derives a new report that swaps the entries list, and optionally the note, while
 * carrying the rest over. equals, hashCode and toString cover all seventeen fields in declaration
 * order, so reports with matching fields compare and hash alike.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.List;

import app.util.Checks;
import app.prefs.HashStringUtils;
import kotlin.collections.CollectionsKt;

// Facts collected for a diagnostic report.
public final class DiagnosticReport {

    public final AppInfo app;

    public final Device device;

    public final long createdAt;

    public final String note;

    /**
     * The only list copyWith replaces; every other field carries over unchanged.
     */
    public final List entries;

    public final List redactions;

    public final String crash;

    public final InstallFacts install;

    public final String folder;

    public final String free;

    public final List events;

    public final List gameTail;

    public final List ui;

    public final String androidReport;

    public final List storage;

    public final List dashboard;

    public final String dashboardNote;

    // Set bits in mask pick the default for a field; entries always start empty.
    public DiagnosticReport(AppInfo app, Device device, long createdAt, String note, ArrayList redactions, String crash, InstallFacts install, String folder, String free, ArrayList events, List gameTail, List ui, String androidReport, ArrayList storage, List dashboard, String dashboardNote, int mask) {
        // Bits and the fields they default: 32 redactions, 64 crash, 128 install (a new
        // InstallFacts), 256 folder ("missing (no folder chosen)"), 512 free ("not measured"),
        // 1024 events, 2048 gameTail, 4096 ui, 8192 androidReport, 16384 storage, 32768 dashboard
        // and 65536 dashboardNote. Lists default to empty and strings to "". Bits below 32 are not
        // read, and app, device, createdAt and note always come from the arguments. Example: mask
        // 768 (256 + 512) sets only folder and free to their placeholder text.
        this(app, device, createdAt, note, CollectionsKt.emptyList(), (mask & 32) != 0 ? CollectionsKt.emptyList() : redactions, (mask & 64) != 0 ? "" : crash, (mask & 128) != 0 ? new InstallFacts() : install, (mask & 256) != 0 ? "missing (no folder chosen)" : folder, (mask & 512) != 0 ? "not measured" : free, (mask & 1024) != 0 ? CollectionsKt.emptyList() : events, (mask & 2048) != 0 ? CollectionsKt.emptyList() : gameTail, (mask & 4096) != 0 ? CollectionsKt.emptyList() : ui, (mask & 8192) != 0 ? "" : androidReport, (mask & 16384) != 0 ? CollectionsKt.emptyList() : storage, (32768 & mask) != 0 ? CollectionsKt.emptyList() : dashboard, (mask & 65536) != 0 ? "" : dashboardNote);
    }

    /**
     * Every reference argument except app and device goes through Checks.checkNotNullParameter
     * before any field is assigned. The lists are stored as passed, not copied.
     */
    public DiagnosticReport(AppInfo app, Device device, long createdAt, String note, List entries, List redactions, String crash, InstallFacts install, String folder, String free, List events, List gameTail, List ui, String androidReport, List storage, List dashboard, String dashboardNote) {
        Checks.checkNotNullParameter(note, "note");
        Checks.checkNotNullParameter(entries, "entries");
        Checks.checkNotNullParameter(redactions, "redactions");
        Checks.checkNotNullParameter(crash, "crash");
        Checks.checkNotNullParameter(install, "install");
        Checks.checkNotNullParameter(folder, "folder");
        Checks.checkNotNullParameter(free, "free");
        Checks.checkNotNullParameter(events, "events");
        Checks.checkNotNullParameter(gameTail, "gameTail");
        Checks.checkNotNullParameter(ui, "ui");
        Checks.checkNotNullParameter(androidReport, "androidReport");
        Checks.checkNotNullParameter(storage, "storage");
        Checks.checkNotNullParameter(dashboard, "dashboard");
        Checks.checkNotNullParameter(dashboardNote, "dashboardNote");
        this.app = app;
        this.device = device;
        this.createdAt = createdAt;
        this.note = note;
        this.entries = entries;
        this.redactions = redactions;
        this.crash = crash;
        this.install = install;
        this.folder = folder;
        this.free = free;
        this.events = events;
        this.gameTail = gameTail;
        this.ui = ui;
        this.androidReport = androidReport;
        this.storage = storage;
        this.dashboard = dashboard;
        this.dashboardNote = dashboardNote;
    }

    /**
     * Builds a new report whose entries are list and whose note is str. If mask bit 8 is set,
     * report.note is kept and str is ignored. Every other field, createdAt included, is taken from
     * report. Example: copyWith(r, null, newList, 8) keeps r's note and swaps only the entries.
     * Each value is checked again before the full constructor runs, and that constructor also
     * checks list.
     */
    public static DiagnosticReport copyWith(DiagnosticReport report, String str, List list, int mask) {
        if ((mask & 8) != 0) {
            str = report.note;
        }
        AppInfo appInfo = report.app;
        Checks.checkNotNullParameter(appInfo, "app");
        Device device = report.device;
        Checks.checkNotNullParameter(device, "device");
        String note = str;
        Checks.checkNotNullParameter(note, "note");
        List redactions = report.redactions;
        Checks.checkNotNullParameter(redactions, "redactions");
        String crash = report.crash;
        Checks.checkNotNullParameter(crash, "crash");
        InstallFacts install = report.install;
        Checks.checkNotNullParameter(install, "install");
        String folder = report.folder;
        Checks.checkNotNullParameter(folder, "folder");
        String free = report.free;
        Checks.checkNotNullParameter(free, "free");
        List events = report.events;
        Checks.checkNotNullParameter(events, "events");
        List gameTail = report.gameTail;
        Checks.checkNotNullParameter(gameTail, "gameTail");
        List ui = report.ui;
        Checks.checkNotNullParameter(ui, "ui");
        String androidReport = report.androidReport;
        Checks.checkNotNullParameter(androidReport, "androidReport");
        List storage = report.storage;
        Checks.checkNotNullParameter(storage, "storage");
        List dashboard = report.dashboard;
        Checks.checkNotNullParameter(dashboard, "dashboard");
        String dashboardNote = report.dashboardNote;
        Checks.checkNotNullParameter(dashboardNote, "dashboardNote");
        return new DiagnosticReport(appInfo, device, report.createdAt, note, list, redactions, crash, install, folder, free, events, gameTail, ui, androidReport, storage, dashboard, dashboardNote);
    }

    /**
     * Compares the same seventeen fields that hashCode uses, in declaration order, and returns
     * false at the first mismatch. createdAt is compared as a raw long and the rest through
     * Checks.areEqual.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiagnosticReport)) {
            return false;
        }
        DiagnosticReport report = (DiagnosticReport) other;
        if (!Checks.areEqual(this.app, report.app)) {
            return false;
        }
        if (!Checks.areEqual(this.device, report.device)) {
            return false;
        }
        if (this.createdAt != report.createdAt) {
            return false;
        }
        if (!Checks.areEqual(this.note, report.note)) {
            return false;
        }
        if (!Checks.areEqual(this.entries, report.entries)) {
            return false;
        }
        if (!Checks.areEqual(this.redactions, report.redactions)) {
            return false;
        }
        if (!Checks.areEqual(this.crash, report.crash)) {
            return false;
        }
        if (!Checks.areEqual(this.install, report.install)) {
            return false;
        }
        if (!Checks.areEqual(this.folder, report.folder)) {
            return false;
        }
        if (!Checks.areEqual(this.free, report.free)) {
            return false;
        }
        if (!Checks.areEqual(this.events, report.events)) {
            return false;
        }
        if (!Checks.areEqual(this.gameTail, report.gameTail)) {
            return false;
        }
        if (!Checks.areEqual(this.ui, report.ui)) {
            return false;
        }
        if (!Checks.areEqual(this.androidReport, report.androidReport)) {
            return false;
        }
        if (!Checks.areEqual(this.storage, report.storage)) {
            return false;
        }
        if (!Checks.areEqual(this.dashboard, report.dashboard)) {
            return false;
        }
        if (!Checks.areEqual(this.dashboardNote, report.dashboardNote)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Starts from app and device, then folds in each later field with a multiply by 31 between
        // steps; int overflow simply wraps. dashboardNote is added last without a multiply.
        int hash = (this.device.hashCode() + (this.app.hashCode() * 31)) * 31;
        hash = HashStringUtils.hashLong(this.createdAt, hash, 31);
        hash = HashStringUtils.hashString(this.note, hash, 31);
        hash = (this.entries.hashCode() + hash) * 31;
        hash = (this.redactions.hashCode() + hash) * 31;
        hash = HashStringUtils.hashString(this.crash, hash, 31);
        hash = (this.install.hashCode() + hash) * 31;
        hash = HashStringUtils.hashString(this.folder, hash, 31);
        hash = HashStringUtils.hashString(this.free, hash, 31);
        hash = (this.events.hashCode() + hash) * 31;
        hash = (this.gameTail.hashCode() + hash) * 31;
        hash = (this.ui.hashCode() + hash) * 31;
        hash = HashStringUtils.hashString(this.androidReport, hash, 31);
        hash = (this.storage.hashCode() + hash) * 31;
        hash = (this.dashboard.hashCode() + hash) * 31;
        return this.dashboardNote.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // The text is labeled "Facts" rather than with the class name, and it lists every field in
        // declaration order.
        return "Facts(app=" + this.app + ", device=" + this.device + ", createdAt=" + this.createdAt + ", note=" + this.note + ", entries=" + this.entries + ", redactions=" + this.redactions + ", crash=" + this.crash + ", install=" + this.install + ", folder=" + this.folder + ", free=" + this.free + ", events=" + this.events + ", gameTail=" + this.gameTail + ", ui=" + this.ui + ", androidReport=" + this.androidReport + ", storage=" + this.storage + ", dashboard=" + this.dashboard + ", dashboardNote=" + this.dashboardNote + ")";
    }
}
