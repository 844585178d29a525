/*
 * Shows what is installed in the game folder, one patch and one edit, plus any safety copies of
 * each, and offers dialogs to replace, remove, restore or delete them. onCreate binds every view
 * and gives each button a numbered listener. onResume calls refreshState, which paints a cached
 * snapshot at once if there is one and then asks SnapshotLoader for a fresh one. updateUi stores
 * the state it is given and repaints all three sections. The confirm and menu methods read
 * getCurrentState, refuse while the game is running and pass the chosen slot on to listener
 * objects. installFiles runs file work on a background thread behind a progress dialog the user
 * cannot dismiss.
 */
package com.teltevo.recomp;

import app.format.PatchSupport;

import app.ui.ActivityResultHandler;

import app.ui2.ActionHandler;
import app.ui2.DialogActionListener;
import app.ui2.Edit;
import app.ui2.EditedData;
import app.ui2.GameSettings;
import app.ui2.GameSupport;
import app.ui2.GuardedTaskRunner;
import app.ui2.InstalledDataState;
import app.ui2.Patch;
import app.ui2.PatchData;
import app.ui2.PatchesClickListener;
import app.ui2.PatchesDialogListener;
import app.ui2.SaveBackups;
import app.ui2.ValidationLevel;
import app.ui2.BackupItem;

import app.archive.Snapshot;
import app.archive.SnapshotLoader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.ActivityResultLauncher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.jvm.functions.Function0;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

/**
 * Manages which patch + edit are installed, and removal and restore of their backups.
 */
public final class PatchesActivity extends AppCompatActivity {

    public static final int DEFAULT_FLAG = 0;

    /**
     * View references filled in by onCreate and read by updateUi. They stay null until onCreate
     * has run, so updateUi must not be called before it.
     */
    public TextView headerStatus;
    public TextView headerGame;
    public TextView headerSystem;
    public Button selectFolder;
    public TextView patchBadge;
    public TextView patchName;
    public TextView patchMeta;
    public TextView patchStats;
    public TextView patchNone;
    public TextView patchIncomplete;
    public Button patchReplace;
    public Button patchRestore;
    public Button patchRemove;
    public TextView editBadge;
    public TextView editName;
    public TextView editMeta;
    public TextView editStats;
    public TextView editNone;
    public TextView editIncomplete;
    public Button editReplace;
    public Button editRestore;
    public Button editRemove;
    public View restorePatchGroup;
    public TextView restorePatchName;
    public TextView restorePatchMeta;
    public View restoreEditGroup;
    public TextView restoreEditName;
    public TextView restoreEditMeta;
    public View restoreNone;

    /**
     * Single-flight flag for installFiles. It is set before the progress dialog is built, so a
     * second tap during setup is dropped. Nothing in this class clears it.
     */
    public boolean patchRunning;

    /**
     * The last state passed to updateUi. getCurrentState prefers it over the snapshot cache, so
     * dialogs match what the screen shows.
     */
    public InstalledDataState state;

    /**
     * Created in onCreate. updateUi reads the game directory from it, so it must exist before the
     * first onResume.
     */
    public GameSettings prefs;

    // Registered at construction, before the activity is started.
    public final ActivityResultLauncher filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 5));

    // Runs file work on a background thread behind a progress dialog. Single-flight: a call
    // while one is already running is ignored.
    public final void installFiles(final String message, final Function0 work, final Function0 onSuccess) {
        // A call that arrives while a run is active returns at once: no dialog is shown and its
        // work and onSuccess are never run.
        if (patchRunning) return;
        patchRunning = true;
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        // Non-cancellable, so Back or a tap outside cannot hide the dialog while the worker thread
        // is still changing files.
        alertBuilder.setCancelable(false);
        final AlertDialog progress = alertBuilder.create();
        progress.show();
        // Kotlin's thread(...) with start=true and isDaemon=true starts the named "patch-files"
        // thread at once. A priority of -1 keeps the default priority. The runner is given the
        // work, onSuccess, this activity and the progress dialog.
        ThreadsKt.thread(true, true, null, "patch-files", -1, new GuardedTaskRunner(work, this, onSuccess, progress));
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patches);
        // Lays the screen out edge to edge before any view lookups, right after the layout is
        // inflated.
        GameSupport.applyEdgeToEdge(this, true);

        // Each button gets its own PatchesClickListener instance, told apart by the number passed
        // with this activity. The numbers must match what that class expects.
        findViewById(R.id.btn_back).setOnClickListener(new PatchesClickListener(this, 3));

        this.prefs = new GameSettings(this);

        this.setTitle(this.getString(R.string.pes2017_patch_installer));

        // Every field is bound before any listener is attached and before onResume can trigger
        // updateUi.
        this.headerStatus = (TextView) this.findViewById(R.id.patches_status);
        this.headerGame = (TextView) this.findViewById(R.id.patches_game);
        this.headerSystem = (TextView) this.findViewById(R.id.patches_system);
        this.selectFolder = (Button) this.findViewById(R.id.patches_select_folder);
        this.selectFolder.setOnClickListener(new PatchesClickListener(this, 6));
        this.patchBadge = (TextView) this.findViewById(R.id.patches_patch_badge);
        this.patchName = (TextView) this.findViewById(R.id.patches_patch_name);
        this.patchMeta = (TextView) this.findViewById(R.id.patches_patch_meta);
        this.patchStats = (TextView) this.findViewById(R.id.patches_patch_stats);
        this.patchNone = (TextView) this.findViewById(R.id.patches_patch_none);
        this.patchIncomplete = (TextView) this.findViewById(R.id.patches_patch_incomplete);
        this.patchReplace = (Button) this.findViewById(R.id.patches_patch_replace);
        this.patchRestore = (Button) this.findViewById(R.id.patches_patch_restore);
        this.patchRemove = (Button) this.findViewById(R.id.patches_patch_remove);
        this.editBadge = (TextView) this.findViewById(R.id.patches_edit_badge);
        this.editName = (TextView) this.findViewById(R.id.patches_edit_name);
        this.editMeta = (TextView) this.findViewById(R.id.patches_edit_meta);
        this.editStats = (TextView) this.findViewById(R.id.patches_edit_stats);
        this.editNone = (TextView) this.findViewById(R.id.patches_edit_none);
        this.editIncomplete = (TextView) this.findViewById(R.id.patches_edit_incomplete);
        this.editReplace = (Button) this.findViewById(R.id.patches_edit_replace);
        this.editRestore = (Button) this.findViewById(R.id.patches_edit_restore);
        this.editRemove = (Button) this.findViewById(R.id.patches_edit_remove);
        this.restorePatchGroup = this.findViewById(R.id.patches_restore_patch_group);
        this.restorePatchName = (TextView) this.findViewById(R.id.patches_restore_patch_name);
        this.restorePatchMeta = (TextView) this.findViewById(R.id.patches_restore_patch_meta);
        this.restoreEditGroup = this.findViewById(R.id.patches_restore_edit_group);
        this.restoreEditName = (TextView) this.findViewById(R.id.patches_restore_edit_name);
        this.restoreEditMeta = (TextView) this.findViewById(R.id.patches_restore_edit_meta);
        this.restoreNone = this.findViewById(R.id.patches_restore_none);
        // Replace, remove and restore for the two slots use six different listener numbers.
        // Swapping any of them rewires which action a button starts.
        this.patchReplace.setOnClickListener(new PatchesClickListener(this, 7));
        this.editReplace.setOnClickListener(new PatchesClickListener(this, 8));
        this.patchRemove.setOnClickListener(new PatchesClickListener(this, 9));
        this.editRemove.setOnClickListener(new PatchesClickListener(this, 10));
        this.patchRestore.setOnClickListener(new PatchesClickListener(this, 4));
        this.editRestore.setOnClickListener(new PatchesClickListener(this, 5));
        ((Button) this.findViewById(R.id.patches_restore_patch)).setOnClickListener(new PatchesClickListener(this, 1));
        ((Button) this.findViewById(R.id.patches_restore_edit)).setOnClickListener(new PatchesClickListener(this, 2));
        ((Button) this.findViewById(R.id.patches_restore_delete)).setOnClickListener(new PatchesClickListener(this, 11));
        ((Button) this.findViewById(R.id.patches_restore_start)).setOnClickListener(new PatchesClickListener(this, 0));
    }

    // Restore one slot from its safety copy after a game-closed check.
    public final void confirmRestore(final String slot) {
        // Checked first so no restore dialog is offered while the game could hold the files open.
        // The same check opens confirmRemove, confirmDelete and showSlotMenu.
        if (SaveBackups.isGameRunning(this)) {
            final String backupRunning = this.getString(R.string.pes2017_backup_running);
            this.showError(backupRunning);
        } else {
            final InstalledDataState state = this.getCurrentState();
            // Any slot string other than "patch" is treated as the edit slot.
            final boolean isPatch = slot.equals("patch");
            final BackupItem backup = isPatch ? state.patchBackup : state.editBackup;
            // With no safety copy there is nothing to restore, so an error is shown instead of a
            // dialog.
            if (backup == null) {
                final String restoreNoBackup = this.getString(R.string.pes2017_restore_no_backup);
                this.showError(restoreNoBackup);
            } else {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.pes2017_restore_save);
                // The message shows the size of the copy about to be restored, formatted by
                // PatchSupport.formatBytes.
                alertBuilder.setMessage(this.getString(R.string.pes2017_restore_detail, PatchSupport.formatBytes(backup.getTotalBytes())));
                alertBuilder.setNegativeButton(R.string.pes2017_cancel, null);
                // The listener keeps the slot kind and is tagged 1. Restoring only starts when the
                // positive button is pressed.
                final PatchesDialogListener listener = new PatchesDialogListener(1, this, isPatch);
                alertBuilder.setPositiveButton(R.string.pes2017_restore, listener);
                alertBuilder.show();
            }
        }
    }

    public final void confirmRemove(final String slot) {
        // Removing needs the game closed too, but unlike restore or delete it does not need a
        // safety copy.
        if (SaveBackups.isGameRunning(this)) {
            final String backupRunning = this.getString(R.string.pes2017_backup_running);
            this.showError(backupRunning);
        } else {
            final InstalledDataState state = this.getCurrentState();
            final boolean isPatch = slot.equals("patch");
            final boolean hasBackup = isPatch ? state.patchBackup != null : state.editBackup != null;
            // Picks one of four detail texts: patch with a copy, patch without, edit with a copy,
            // edit without. For example, an edit with no copy gets
            // pes2017_reset_edit_no_backup_detail.
            final int detailRes = (isPatch && hasBackup) ? R.string.pes2017_remove_patch_both_detail : (isPatch ? R.string.pes2017_remove_patch_detail : (hasBackup ? R.string.pes2017_reset_edit_with_backup_detail : R.string.pes2017_reset_edit_no_backup_detail));
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            // For the edit slot the dialog is worded as a reset rather than a removal.
            final String title = this.getString(isPatch ? R.string.pes2017_remove_patch : R.string.pes2017_reset_edit);
            alertBuilder.setTitle(title);
            alertBuilder.setMessage(this.getString(detailRes));
            alertBuilder.setNegativeButton(R.string.pes2017_cancel, null);
            final String confirmLabel = this.getString(isPatch ? R.string.pes2017_patches_remove_confirm : R.string.pes2017_reset);
            // The listener is tagged 2, so the positive button hands the remove or reset action on
            // with the slot kind.
            final PatchesDialogListener listener = new PatchesDialogListener(2, this, isPatch);
            alertBuilder.setPositiveButton(confirmLabel, listener);
            alertBuilder.show();
        }
    }

    // Delete one slot's safety copy after a game-closed check.
    public final void confirmDelete(final String slot) {
        // Deleting a safety copy is refused while the game is running, the same as restore.
        if (SaveBackups.isGameRunning(this)) {
            final String backupRunning = this.getString(R.string.pes2017_backup_running);
            this.showError(backupRunning);
        } else {
            final InstalledDataState state = this.getCurrentState();
            final boolean isPatch = slot.equals("patch");
            final BackupItem backup = isPatch ? state.patchBackup : state.editBackup;
            // A slot without a copy has nothing to delete, so the restore-missing error is shown
            // instead.
            if (backup == null) {
                final String restoreNoBackup = this.getString(R.string.pes2017_restore_no_backup);
                this.showError(restoreNoBackup);
            } else {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                final String title = this.getString(isPatch ? R.string.pes2017_delete_patch_title : R.string.pes2017_delete_edit_title);
                alertBuilder.setTitle(title);
                // The detail text embeds the copy's own description so the user sees which copy
                // will be discarded.
                alertBuilder.setMessage(this.getString(isPatch ? R.string.pes2017_delete_patch_detail : R.string.pes2017_delete_edit_detail, backup.getDescription()));
                alertBuilder.setNegativeButton(R.string.pes2017_cancel, null);
                // Tagged 0: the delete action, run only on the positive button.
                final PatchesDialogListener listener = new PatchesDialogListener(0, this, isPatch);
                alertBuilder.setPositiveButton(R.string.pes2017_delete_backup, listener);
                alertBuilder.show();
            }
        }
    }

    /**
     * Falls back in order: the state last shown by updateUi, then the state in SnapshotLoader's
     * cached snapshot, then a fresh GameSupport.loadInstallState(). The slower load happens only
     * when neither of the first two exists.
     */
    public final InstalledDataState getCurrentState() {
        InstalledDataState s = this.state;
        if (s == null) {
            final Object lock = SnapshotLoader.lock;
            final Snapshot cached = SnapshotLoader.cachedSnapshot;
            s = cached != null ? cached.state : null;
            if (s == null) {
                s = GameSupport.loadInstallState();
            }
        }
        // The value is not stored in this.state, so later calls repeat the fallback until updateUi
        // runs.
        return s;
    }

    /**
     * A plain message dialog with only an OK button, which just closes it.
     */
    public final void showError(final String message) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.pes2017_ok, null);
        alertBuilder.show();
    }

    // Paint a validation badge; background and text share a tint.
    public final void setBadge(final TextView badge, final String text, final ValidationLevel level) {
        // The text is set before the tint, so a level that throws still leaves the new text in
        // place.
        badge.setText(text);
        // The colour depends on the ordinal of the ValidationLevel constant. Ordinals 0, 1 and 2
        // map to green, orange and grey, and reordering that enum changes the colours. Any other
        // ordinal throws NoWhenBranchMatchedException.
        switch (level.ordinal()) {
            case 0: {
                badge.setBackgroundResource(R.drawable.pes2017_badge_green);
                badge.setTextColor(this.getColor(R.color.pes2017_badge_green_text));
                break;
            }
            case 1: {
                badge.setBackgroundResource(R.drawable.pes2017_badge_orange);
                badge.setTextColor(this.getColor(R.color.pes2017_orange));
                break;
            }
            case 2: {
                badge.setBackgroundResource(R.drawable.pes2017_badge_grey);
                badge.setTextColor(this.getColor(R.color.text_muted));
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the foreground, for example after PatchImportActivity closes, so
        // the screen picks up changes made elsewhere.
        this.refreshState();
    }

    public final void refreshState() {
        // A cached snapshot is painted at once so the screen is not blank while the new snapshot
        // loads.
        final Object lock = SnapshotLoader.lock;
        final Snapshot cached = SnapshotLoader.cachedSnapshot;
        if (cached != null) {
            this.updateUi(cached.state);
        }
        // Always asks for a new snapshot, with a handler bound to this activity. The cached paint
        // above is only a first pass.
        SnapshotLoader.request(this, false, new ActionHandler(this, 3));
    }

    /** After a patch operation: drops the cached snapshot so the screen shows the files as they are now. */
    public final void refreshList() {
        // With the cache cleared, refreshState skips the immediate paint and the screen waits for
        // the reload, so stale data is not shown after files change.
        SnapshotLoader.cachedSnapshot = null;
        this.refreshState();
    }

    public final void updateUi(final InstalledDataState s) {
        // Stored first so that getCurrentState and the dialogs use exactly what this call paints.
        this.state = s;
        final GameSettings prefs = this.prefs;
        final String effective = prefs.getGameDirectory();
        // Game data counts as present only if the directory setting is non-empty and holds a
        // regular file named default.xex. An empty setting never touches the file system.
        final boolean hasData = effective.length() > 0 && new File(effective, "default.xex").isFile();
        final TextView headerStatus = this.headerStatus;
        final EditedData pe = s.edited;
        final PatchData pp = s.patch;
        // Status chain: no data gives no_data; both patch and edit give installed; patch only
        // gives patched; edit only gives edited; neither gives original. For example, data present
        // with only an edit shows the edited status.
        headerStatus.setText(!hasData ? R.string.pes2017_patches_status_no_data : (pp != null && pe != null) ? R.string.pes2017_patches_status_installed : (pp != null ? R.string.pes2017_patches_status_patched : (pe != null ? R.string.pes2017_patches_status_edited : R.string.pes2017_patches_status_original)));
        headerStatus.setTextColor(this.getColor(hasData ? R.color.pes2017_green : R.color.lcd_yellow_bright));
        // "Select folder" is only offered while no game data is found.
        final Button selectFolder = this.selectFolder;
        // 8 and 0 are View.GONE and View.VISIBLE, so the button is hidden once data is found.
        selectFolder.setVisibility(hasData ? 8 : 0);
        final TextView headerGame = this.headerGame;
        headerGame.setText(hasData ? this.getString(R.string.pes2017_patches_game, effective) : this.getString(R.string.pes2017_patches_game_missing));

        final TextView headerSystem = this.headerSystem;
        headerSystem.setText(this.getString(R.string.pes2017_patches_system, this.getString(s.systemUpdated ? R.string.pes2017_patches_system_updated : R.string.pes2017_patches_system_base)));

        // Offer a patch while none is installed, otherwise offer to replace it.
        final Button patchReplace = this.patchReplace;
        // With no patch installed the button offers one; otherwise it offers to replace the
        // installed patch.
        patchReplace.setText(this.getString(pp == null ? R.string.pes2017_patches_offer : R.string.pes2017_patches_replace));

        // The badge levels used below: WARN for an incomplete install, OK for a complete one,
        // EMPTY for nothing installed.
        final ValidationLevel artifact = ValidationLevel.WARN;
        final ValidationLevel loaded = ValidationLevel.OK;
        final ValidationLevel empty = ValidationLevel.EMPTY;
        // With no patch, the meta, stats, incomplete note and remove button are hidden and only
        // the "none" text shows.
        if (pp == null) {
            final TextView patchBadge = this.patchBadge;
            final String notInstalled = this.getString(R.string.pes2017_patches_not_installed);
            this.setBadge(patchBadge, notInstalled, empty);
            final TextView patchName = this.patchName;
            patchName.setText(this.getString(R.string.pes2017_patches_no_patch));
            final TextView patchMeta = this.patchMeta;
            patchMeta.setVisibility(8);
            final TextView patchStats = this.patchStats;
            patchStats.setVisibility(8);
            final TextView patchNone = this.patchNone;
            patchNone.setVisibility(0);
            final TextView patchIncomplete = this.patchIncomplete;
            patchIncomplete.setVisibility(8);
            final Button patchRemove = this.patchRemove;
            patchRemove.setVisibility(8);
        } else {
            // The complete flag decides both the badge level and whether the incomplete warning
            // line is visible.
            if (pp.complete) {
                final TextView patchBadge2 = this.patchBadge;
                final String shipReady = this.getString(R.string.pes2017_patches_ship_ready);
                this.setBadge(patchBadge2, shipReady, loaded);
                final TextView patchIncomplete2 = this.patchIncomplete;
                patchIncomplete2.setVisibility(8);
            } else {
                final TextView patchBadge3 = this.patchBadge;
                final String incompleteInstall = this.getString(R.string.pes2017_patches_incomplete_install);
                this.setBadge(patchBadge3, incompleteInstall, artifact);
                final TextView patchIncomplete3 = this.patchIncomplete;
                patchIncomplete3.setVisibility(0);
            }

            final TextView patchName2 = this.patchName;
            patchName2.setText(pp.name);

            final TextView patchMeta2 = this.patchMeta;
            patchMeta2.setVisibility(0);
            // Source and file name, skipping blank ones.
            final Iterable<?> parts = CollectionsKt.listOf(new String[]{pp.source, pp.fileName});
            final ArrayList<Object> nonBlank = new ArrayList<>();
            for (final Object part : parts) {
                if (!StringsKt.isBlank((String) part)) {
                    nonBlank.add(part);
                }
            }
            // A limit of -1 means the join never truncates, so the "..." marker is never used.
            final String label = CollectionsKt.joinToString(nonBlank, " \u00b7 ", "", "", -1, "...", null);
            final TextView patchMeta3 = this.patchMeta;
            patchMeta3.setText(this.getString(R.string.pes2017_patches_patch_meta, label, pp.date));

            final TextView patchStats2 = this.patchStats;
            patchStats2.setVisibility(0);
            final TextView patchStats3 = this.patchStats;
            // The stats text gets the cpk value, the size formatted by formatBytes and the entry
            // count.
            patchStats3.setText(this.getString(R.string.pes2017_patches_patch_stats, pp.cpk, PatchSupport.formatBytes(pp.bytes), pp.entries));

            final TextView patchNone2 = this.patchNone;
            patchNone2.setVisibility(8);
            final Button patchRemove2 = this.patchRemove;
            patchRemove2.setVisibility(0);
        }

        final Button patchRestore = this.patchRestore;
        final Patch patchBackup = s.patchBackup;
        // Restore stays visible but is disabled and dimmed to 0.45 alpha when the slot has no
        // safety copy.
        patchRestore.setEnabled(patchBackup != null);
        patchRestore.setAlpha(patchBackup != null ? 1.0f : 0.45f);

        // The edit section mirrors the patch section: with no edit only the "none" text is left
        // visible.
        if (pe == null) {
            final TextView editBadge = this.editBadge;
            final String notInstalled2 = this.getString(R.string.pes2017_patches_not_installed);
            this.setBadge(editBadge, notInstalled2, empty);
            final TextView editName = this.editName;
            editName.setText(this.getString(R.string.pes2017_patches_no_edit));
            final TextView editMeta = this.editMeta;
            editMeta.setVisibility(8);
            final TextView editStats = this.editStats;
            editStats.setVisibility(8);
            final TextView editNone = this.editNone;
            editNone.setVisibility(0);
            final TextView editIncomplete = this.editIncomplete;
            editIncomplete.setVisibility(8);
            final Button editRemove = this.editRemove;
            editRemove.setVisibility(8);
        } else {
            if (pe.complete) {
                final TextView editBadge2 = this.editBadge;
                final String shipReady2 = this.getString(R.string.pes2017_patches_ship_ready);
                this.setBadge(editBadge2, shipReady2, loaded);
                final TextView editIncomplete2 = this.editIncomplete;
                editIncomplete2.setVisibility(8);
            } else {
                final TextView editBadge3 = this.editBadge;
                final String incompleteInstall2 = this.getString(R.string.pes2017_patches_incomplete_install);
                this.setBadge(editBadge3, incompleteInstall2, artifact);
                final TextView editIncomplete3 = this.editIncomplete;
                editIncomplete3.setVisibility(0);
            }

            final TextView editName2 = this.editName;
            editName2.setText(pe.name);

            final TextView editMeta2 = this.editMeta;
            editMeta2.setVisibility(0);
            final TextView editMeta3 = this.editMeta;
            editMeta3.setText(this.getString(R.string.pes2017_patches_edit_meta, pe.fileName, pe.date));

            final TextView editStats2 = this.editStats;
            editStats2.setVisibility(0);
            final TextView editStats3 = this.editStats;
            // Player counts are grouped with US separators, for example 12345 becomes "12,345".
            // The other stats are passed to getString as they are.
            final String str = "%,d";
            final String format = String.format(Locale.US, str, Arrays.copyOf(new Object[]{pe.players}, 1));

            editStats3.setText(this.getString(R.string.pes2017_patches_edit_stats, pe.version, format, pe.teams, PatchSupport.formatBytes(pe.bytes)));

            final TextView editNone2 = this.editNone;
            editNone2.setVisibility(8);
            final Button editRemove2 = this.editRemove;
            editRemove2.setVisibility(0);
        }

        final Button editRestore = this.editRestore;
        final Edit editBackup = s.editBackup;
        editRestore.setEnabled(editBackup != null);
        editRestore.setAlpha(editBackup != null ? 1.0f : 0.45f);

        final View restorePatchGroup = this.restorePatchGroup;
        // Each backup row shows only when that slot has a copy, with its name, date and formatted
        // size.
        restorePatchGroup.setVisibility(patchBackup == null ? 8 : 0);
        if (patchBackup != null) {
            final TextView restorePatchName = this.restorePatchName;
            final PatchData data = patchBackup.data;
            restorePatchName.setText(data.name);
            final TextView restorePatchMeta = this.restorePatchMeta;
            final String formatBytes = PatchSupport.formatBytes(data.bytes);
            restorePatchMeta.setText(this.getString(R.string.pes2017_slot_details, data.date, formatBytes));
        }

        final View restoreEditGroup = this.restoreEditGroup;
        restoreEditGroup.setVisibility(editBackup == null ? 8 : 0);
        if (editBackup != null) {
            final TextView restoreEditName = this.restoreEditName;
            final EditedData data2 = editBackup.data;
            restoreEditName.setText(data2.name);
            final TextView restoreEditMeta = this.restoreEditMeta;
            final String formatBytes2 = PatchSupport.formatBytes(data2.bytes);
            restoreEditMeta.setText(this.getString(R.string.pes2017_slot_details, data2.date, formatBytes2));
        }

        final View restoreNone = this.restoreNone;
        // The "no backups" line shows only when both slots lack a copy. One copy in either slot is
        // enough to hide it.
        restoreNone.setVisibility((patchBackup == null && editBackup == null) ? 0 : 8);
    }

    // Triggered from the per-slot replace buttons. When nothing is installed in the slot, go
    // straight to PatchImportActivity; otherwise ask which format to import.
    public final void showSlotMenu(final String slot) {
        // Opening the import flow is refused while the game is running, the same as the other slot
        // actions.
        if (SaveBackups.isGameRunning(this)) {
            final String backupRunning = this.getString(R.string.pes2017_backup_running);
            this.showError(backupRunning);
        } else {
            final InstalledDataState state = this.getCurrentState();
            final boolean isPatch = slot.equals("patch");
            // Uses the installed item's name; null means the slot is empty.
            final String artifactName = isPatch ? (state.patch != null ? state.patch.name : null) : (state.edited != null ? state.edited.name : null);
            if (artifactName == null) {
                // An empty slot skips the menu and opens the importer with the slot and a backup
                // mode of "NONE", since there is nothing to back up.
                this.startActivity(new Intent(this, PatchImportActivity.class).putExtra("patch_import.slot", slot).putExtra("patch_import.backup", "NONE"));
            } else {
                final int titleRes = isPatch ? R.string.pes2017_patches_replace_menu_title_patch : R.string.pes2017_patches_replace_menu_title_edit;
                // The label order sets the item index the listener receives: 0 both, 1 edit, 2
                // patch. Reordering the labels changes which import is chosen.
                final String[] labels = new String[]{this.getString(R.string.pes2017_format_both), this.getString(R.string.pes2017_format_edit), this.getString(R.string.pes2017_format_patch)};
                // 20 dp converted to pixels with the display density. At a density of 2.0 this is
                // 40 px, used left, top and right, with no bottom padding.
                final int pad = (int) (20 * this.getResources().getDisplayMetrics().density);
                final LinearLayout content = new LinearLayout(this);
                // 1 is LinearLayout.VERTICAL, so the title label sits above the name line.
                content.setOrientation(1);
                content.setPadding(pad, pad, pad, 0);
                final TextView label = new TextView(this, null, 0, R.style.Theme_PES2017_AlertDialog_TitleLabel);
                label.setText(this.getString(titleRes));
                content.addView(label);
                final TextView name = new TextView(this, null, 0, R.style.Theme_PES2017_AlertDialog_Text);
                name.setText(this.getString(R.string.pes2017_patches_replace_menu_named, artifactName));
                // A 6 dp top gap under the title label, for example 12 px at a density of 2.0.
                name.setPadding(0, (int) (6 * name.getResources().getDisplayMetrics().density), 0, 0);
                content.addView(name);
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setCustomTitle(content);
                // The listener is tagged 8 and keeps the slot string, so the picked format applies
                // to the slot this menu was opened for.
                alertBuilder.setItems((CharSequence[]) labels, new DialogActionListener(this, 8, slot));
                alertBuilder.setNegativeButton(R.string.pes2017_cancel, null);
                alertBuilder.show();
            }
        }
    }

}
