/*
 * Runs a patch import screen that moves through five steps: pick a source, scan it, review a
 * summary with install switches and a disk estimate, follow the install, and show a result.
 * setStep shows one step view at a time and starts or stops a live poll. Scans and outcome lookups
 * run on daemon threads; each gets a number from scanGeneration or resolveCount, and onDestroy
 * advances both counters. The install runs in PatchInstallService. The activity binds to it while
 * it runs; otherwise checkInstallState uses the service's static snapshot or calls into
 * resolveState, which rebuilds the outcome from the result record, the journal and the live
 * progress file. onStart binds or resolves and onStop unbinds. startedAt and the pending flag are
 * saved so a recreated activity returns to the install view.
 */
package com.teltevo.recomp;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.activity.result.contract.ActivityResultContracts;
import app.archive.PatchPlan;
import app.format.PatchSupport;
import app.ui2.ActionHandler;
import app.ui2.BackCallbackEntry;
import app.ui2.BackupMode;
import app.ui2.CancelledResult;
import app.ui2.DialogActionListener;
import app.ui2.DialogResultListener;
import app.ui2.EditedData;
import app.ui2.EventLog;
import app.ui2.FailedResult;
import app.ui2.GameSettings;
import app.ui2.GameSupport;
import app.ui2.ImportResult;
import app.ui2.InstallResult;
import app.ui2.InstallState;
import app.ui2.InstallStep;
import app.ui2.ValidationLevel;
import app.ui2.InterruptedResult;
import app.ui2.InstallRecord;
import app.ui2.PatchBinder;
import app.ui2.PatchImportCallback;
import app.ui2.PatchImportCheckListener;
import app.ui2.PatchImportClickListener;
import app.ui2.PatchImportReturnListener;
import app.ui2.PatchImportDialogListener;
import app.ui2.PatchImportTask;
import app.ui2.PatchScanTask;
import app.ui2.PatchPollTask;
import app.ui2.PatchServiceConnection;
import app.ui2.PatchSourceSpec;
import app.ui2.PatchData;
import app.ui2.InstallRequest;
import app.ui2.InstalledDataState;
import core.StorageAccess;
import app.ui2.IdleResult;
import androidx.appcompat.app.AppCompatActivity;
import app.install.Cancelled;
import app.install.Failed;
import app.install.FailureKind;
import app.install.InstallPhase;
import app.install.InstallSelection;
import app.install.InstallSlot;
import app.install.InstallSpace;
import app.install.Journal;
import app.install.JournalPhase;
import app.install.JournalRecord;
import app.install.Outcome;
import app.install.Success;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Patch import screen: pick a source, scan it, show the summary with the install options and the
 * disk estimate, then follow the install progress and show the result.
 */
public final class PatchImportActivity extends AppCompatActivity {

  public static final int NO_FLAG = 0;
  public static final int INITIAL_VALUE = 0;

  /**
   * Delay before the live poll task runs on timerHandler. setStep and onStart both remove and
   * re-post it, so each call restarts the full 5 s wait.
   */
  private static final long LIVE_POLL_MS = 5_000;

  /**
   * Intent extras read in onCreate: a slot name, a backup mode name parsed with
   * BackupMode.valueOf, and a flag for opening from the running-install notification, which
   * onNewIntent reads again.
   */
  private static final String EXTRA_SLOT = "patch_import.slot";
  private static final String EXTRA_BACKUP = "patch_import.backup";
  private static final String EXTRA_NOTIFY_RUNNING = "patch_import.from_notification";
  /**
   * Saved-state keys written in onSaveInstanceState and read back in onCreate, so a recreated
   * activity keeps the install start time and reopens the install view.
   */
  private static final String KEY_STARTED_AT = "patch_import.started_at";
  private static final String KEY_PENDING = "patch_import.pending_install";

  public View stepScanning;
  public long scanStartedAt;
  public View stepSummary;
  public long installStartedAt;
  public View stepInstall;
  public boolean cancelRequested;
  public View stepResult;
  public TextView sourceText;
  public long resultShownAt;
  public TextView summarySource;
  public TextView summaryFocus;
  public TextView summarySkipped;
  public TextView summaryWarning;
  public TextView peakValue;
  public TextView peakBreakdown;
  public TextView lowSpace;
  public Button advancedToggle;
  public View advancedGroup;
  public SwitchCompat installPatchSwitch;
  public SwitchCompat installEditSwitch;
  public SwitchCompat installSystemSwitch;
  public TextView systemWarning;
  public Button installButton;
  public ProgressBar installProgress;
  public TextView installText;
  public TextView installFile;
  public TextView resultBadge;
  public PatchSourceSpec selectedSource;
  public PatchPlan selectedPatch;
  /**
   * Incremented for each startScan and again in onDestroy. The new value is handed to
   * PatchScanTask with the scan.
   */
  public int scanGeneration;
  public String slotName;
  public boolean forceSystem;
  public boolean warningAcknowledged;
  /**
   * Set when an install is started or resumed. Cleared by showResult and when the service snapshot
   * already holds an outcome. Saved in the instance state so a restart goes back to the install
   * view.
   */
  public boolean installPending;
  public boolean fromNotification;
  /**
   * Set just before a resolve thread starts. While it is true, checkInstallState returns at once,
   * so at most one resolve is started from there at a time.
   */
  public boolean resolveInFlight;
  /**
   * Generation number given to each resolve thread. onDestroy also advances it.
   */
  public int resolveCount;
  /**
   * Wall-clock milliseconds when this activity started an install, or 0 when unknown. It is a
   * cutoff: result records and live files older than it are ignored. It is also the base of the 12
   * s start grace period in checkInstallState.
   */
  public long startedAt;
  public boolean serviceBound;
  public PatchInstallService installService;
  public PatchBinder bindingHolder;
  public ActionHandler serviceListener;
  /**
   * Time of the last bindService call, reset to 0 in onStop and onDestroy. checkInstallState waits
   * up to 1.5 s after it for the connection before resolving.
   */
  public long bindRequestedAt;
  public boolean serviceConnected;
  /**
   * Cleared when an install starts. While it is false, checkInstallState waits 12 s after
   * startedAt before deciding that the service is gone.
   */
  public boolean progressSeen;
  /**
   * Newest current live-file timestamp seen. resolveState only moves it forward; setStep and
   * onStart reset it to the present time when the install page is shown.
   */
  public volatile long liveUpdatedAt;
  public String lastStatus;
  public InstallPhase pendingSnapshot;
  public Integer lastErrorCode;
  /**
   * Result kind and detail of the last logged result, so showing the same result again does not
   * log it twice.
   */
  public String lastResultKey;
  public View stepPick;
  public InstallStep lastLoggedStep;
  public BackupMode backupMode = BackupMode.NONE;
  public InstallStep currentStep = InstallStep.PICK;
  /**
   * Both handlers post to the main looper. mainHandler carries the resolve and watchdog tasks;
   * timerHandler carries only the live poll. onStop can therefore clear the poll without touching
   * pending resolves.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final Handler timerHandler = new Handler(Looper.getMainLooper());
  public String pendingPath = "";
  /**
   * Install id remembered for this run. It is emptied when a new install starts, and
   * currentInstallId returns it first when it is not empty.
   */
  public volatile String cachedInstallId = "";
  /**
   * Both use -1 as "nothing seen yet" and are reset to -1 at each install start.
   */
  public long lastSize = -1L;
  public long lastTimestamp = -1L;
  /**
   * Registered as field initializers, so the registration happens during construction, before the
   * activity reaches STARTED, which registerForActivityResult requires. The index passed to
   * PatchImportCallback tells the two result handlers apart.
   */
  public final ActivityResultLauncher storageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PatchImportCallback(this, 0));
  public final ActivityResultLauncher notificationLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), new PatchImportCallback(this, 1));
  public final PatchServiceConnection serviceConnection = new PatchServiceConnection(this);
  /**
   * One task class with three indexes. Index 0 is posted by scheduleLiveRefresh, index 1 is the 5
   * s live poll, and index 2 is the watchdog that checkInstallState schedules.
   */
  public final PatchPollTask resolveTask = new PatchPollTask(this, 0);
  public final PatchPollTask liveTask = new PatchPollTask(this, 1);
  public final PatchPollTask watchdogTask = new PatchPollTask(this, 2);

  /**
   * Uses decimal gigabytes (10^9 bytes) with two decimals and Locale.US, so the separator is
   * always a dot. For example, 1_500_000_000 becomes "1.50 GB".
   */
  public static String formatGb(long bytes) {
    return String.format(Locale.US, "%.2f GB", Arrays.copyOf(new Object[]{Double.valueOf(bytes / 1E09)}, 1));
  }

  /**
   * Maps an outcome to a log word. Success gives "success", a restored Cancelled gives
   * "cancelled", and both an unrestored Cancelled and any Failed fall through to "failed". Any
   * other subtype throws.
   */
  public static String outcomeName(app.install.InstallResult outcome) {
    String name;
    if (outcome instanceof Success) {
      name = "success";
    } else {
      if (outcome instanceof Cancelled) {
        if (((Cancelled) outcome).restored) {
          return "cancelled";
        }
      } else if (!(outcome instanceof Failed)) {
        throw new NoWhenBranchMatchedException();
      }
      name = "failed";
    }
    return name;
  }

  /**
   * Forwards the event and its key/value pairs to EventLog. Any Throwable is swallowed, so callers
   * on lifecycle paths never fail because of logging.
   */
  public final void logEvent(String event, Pair... fields) {
    try {
      EventLog.INSTANCE.log(this, event, Arrays.copyOf(fields, fields.length));
    } catch (Throwable e) {
      // logging must never break the screen
    }
  }

  /**
   * Logs whether the service reports itself running, whether this activity believes it is bound,
   * and the given reason.
   */
  public final void logDisconnect(String reason) {
    Pair[] fields = new Pair[3];
    fields[0] = new Pair("runningNow", String.valueOf(PatchInstallService.running));
    fields[1] = new Pair("bound", String.valueOf(serviceBound));
    fields[2] = new Pair("reason", reason);
    logEvent("ui.disconnect", fields);
  }

  /** Advanced toggle color and system warning visibility follow the system switch. */
  public final void refreshSystemWarning() {
    // The toggle is highlighted when forceSystem is set even if the switch is off, but the warning
    // text follows the switch alone.
    boolean highlighted = forceSystem || installSystemSwitch.isChecked();
    advancedToggle.setTextColor(getColor(highlighted ? 2131034189 : 2131034180));
    systemWarning.setVisibility(installSystemSwitch.isChecked() ? View.VISIBLE : View.GONE);
  }

  /**
   * While the service is not running, waits for the start grace period and a pending bind, then
   * resolves the outcome from the service snapshot or from the files on disk.
   */
  public final void checkInstallState() {
    // Keeps a second resolve thread from starting while one is already running.
    if (resolveInFlight) {
      return;
    }
    // While the service runs, this only binds, and only on the install page. No watchdog is
    // scheduled, so a later lifecycle call or callback has to run this check again.
    if (PatchInstallService.running) {
      if (currentStep == InstallStep.INSTALL) {
        bindInstallService();
      }
      return;
    }
    long now = System.currentTimeMillis();
    // Example: with startedAt 1000 and no progress seen yet, resolving waits until 13000. Once
    // progress is seen, or with no startedAt, there is no start wait.
    long startWait = startedAt > 0L && !progressSeen ? startedAt + 12000L : 0L;
    long bindWait;
    // The 1.5 s connection wait applies only when a bind was issued but onServiceConnected has not
    // run yet.
    if (serviceBound && !serviceConnected && bindRequestedAt > 0L) {
      bindWait = bindRequestedAt + 1500L;
    } else {
      bindWait = 0L;
    }
    // The later of the two deadlines wins. When both are 0, resolving happens at once.
    long waitUntil = Math.max(startWait, bindWait);
    if (waitUntil <= now) {
      // The service's static snapshot is the preferred source. Only when it has no outcome is the
      // slower lookup from files started.
      InstallState snapshot = PatchInstallService.activeState;
      app.install.InstallResult outcome = snapshot != null ? snapshot.outcome : null;
      if (outcome != null) {
        installPending = false;
        logEvent("ui.resolve",
            new Pair("outcome", outcomeName(outcome)),
            new Pair("source", "snapshot"),
            new Pair("installId", currentInstallId()),
            new Pair("recordState", ""));
        applyInstallOutcome(outcome);
        return;
      }
      // The flag is set on the main thread before the thread starts, so another call arriving in
      // between returns at the guard.
      resolveInFlight = true;
      int generation = ++resolveCount;
      // Slots come from the switches only when a patch was scanned. Otherwise the list is empty
      // and resolveState relies on the record's own slots.
      List slots = selectedPatch != null ? currentOptions().selectedSlots() : CollectionsKt.emptyList();
      // Recovery mode is used when an install is pending or the install page is showing. In that
      // mode resolveState may use the in-memory journal and treat a stalled live file as
      // interrupted.
      boolean recovery = installPending || currentStep == InstallStep.INSTALL;
      // Starts a daemon thread named "patch-resolve" right away, with the default priority and
      // class loader.
      ThreadsKt.thread(true, true, null, "patch-resolve", -1, new PatchImportTask(this, slots, recovery, generation));
      return;
    }
    // Binding here lets the connection wait cover a service that is still starting.
    if (!serviceBound && bindRequestedAt == 0L) {
      bindInstallService();
    }
    // Replaces any earlier watchdog so that only one pending re-check exists. The delay is
    // positive because waitUntil is later than now on this path.
    mainHandler.removeCallbacks(watchdogTask);
    mainHandler.postDelayed(watchdogTask, waitUntil - now);
  }

  /** Works out the last install's state from the result record, the journal and the live file. */
  public final InstallRequest resolveState(List slots, boolean recovery) {
    // Finds the game root: the cached folder if there is one. Otherwise the configured game path
    // must be a directory containing default.xex, and the root is its parent, with StorageAccess
    // supplying a directory when getParentFile is null. Any other case leaves root null.
    File root = GameSupport.cachedGameFolder;
    if (root == null) {
      GameSettings settings = new GameSettings(this);
      String gamePath = settings.getGamePath();
      if (gamePath.length() != 0) {
        File gameDir = new File(gamePath);
        if (gameDir.isDirectory() && new File(gameDir, "default.xex").isFile()) {
          root = gameDir.getParentFile();
          if (root == null) {
            root = StorageAccess.resolveGameDir(this, settings).getParentFile();
          }
        } else {
          root = null;
        }
      } else {
        root = null;
      }
    }
    Object recordResult;
    try {
      // A failure while reading the record is treated as having no record.
      recordResult = PatchSupport.readInstallResult(root);
    } catch (Throwable e) {
      recordResult = null;
    }
    JournalRecord record = (JournalRecord) recordResult;
    Properties properties;
    if (record != null) {
      // The properties file is read only when a record was parsed. It supplies the record time and
      // the install id.
      properties = GameSupport.loadProperties(root != null ? new File(root, "patch-install-result.properties") : null);
    } else {
      properties = null;
    }
    // The record time comes from updatedAt if it parses as a long, otherwise from timestamp,
    // otherwise 0. For example, updatedAt "x" with timestamp "4200" gives 4200.
    String updatedAt = GameSupport.getInstallProperty(properties, "updatedAt");
    Long parsed;
    long recordTime;
    if (updatedAt == null || (parsed = StringsKt.toLongOrNull(updatedAt)) == null) {
      String timestamp;
      if (properties != null && (timestamp = properties.getProperty("timestamp")) != null) {
        parsed = StringsKt.toLongOrNull(timestamp);
      } else {
        parsed = null;
      }
      recordTime = parsed == null ? 0L : parsed;
    } else {
      recordTime = parsed;
    }
    // A record older than the current install belongs to an earlier run
    if (record != null && startedAt > 0L && recordTime > 0L && recordTime < startedAt) {
      // With startedAt 5000 and a record time of 4000, the record is dropped. A record time of 0
      // (unknown) keeps the record.
      record = null;
    }
    if (record == null) {
      // Clearing the properties together with the record keeps a stale record from supplying the
      // install id.
      properties = null;
    }
    InstallRecord live = GameSupport.readInstallProgress(root != null ? new File(root, "patch-install-live.properties") : null);
    // The live file counts as current when no start time is known or when its timestamp is not
    // older than startedAt.
    boolean liveCurrent = !(startedAt > 0L && live.timestamp < startedAt);
    // Only moves forward, so an older read never makes the progress look newer than it is.
    if (liveCurrent && live.timestamp > liveUpdatedAt) {
      liveUpdatedAt = live.timestamp;
    }
    // The id comes from the record first. If that is blank, it comes from a current live file,
    // otherwise it is "".
    String installId = GameSupport.getInstallProperty(properties, "id");
    String noStatus = "";
    if (installId == null) {
      installId = "";
    }
    if (StringsKt.isBlank(installId)) {
      installId = liveCurrent ? live.installId : "";
    }
    // A non-empty slot list stored in the record replaces the slots passed in, so the check below
    // uses what was actually installed.
    List recordSlots = slots;
    if (record != null && record.slots != null && !record.slots.isEmpty()) {
      recordSlots = record.slots;
    }
    boolean accessMissing = StorageAccess.isAccessMissing(this);
    // The journal is reloaded from storage only when the root is known, storage access is granted
    // and a journal exists. In recovery the in-memory journal is used as it is; otherwise there is
    // none. A failed load gives null.
    boolean readJournal = root != null && !accessMissing && GameSupport.hasJournal(this);
    Journal journal;
    if (readJournal) {
      try {
        GameSupport.appContext = getApplicationContext();
        GameSupport.loadJournal();
        journal = GameSupport.journal;
      } catch (Throwable e) {
        journal = null;
      }
    } else if (recovery) {
      journal = GameSupport.journal;
    } else {
      journal = null;
    }
    Object statusResult;
    try {
      // A failed load gives null. With a null status, every slot counts as not installed.
      statusResult = GameSupport.loadInstallState();
    } catch (Throwable e) {
      statusResult = null;
    }
    InstalledDataState slotStatus = (InstalledDataState) statusResult;
    // Every selected slot must be reported as installed
    boolean slotsInstalled;
    // An empty slot list counts as not installed. Ordinals 0, 1 and 2 check the patch, edited data
    // and system flags, and the loop stops at the first slot that is missing.
    if (slotStatus != null && !recordSlots.isEmpty()) {
      slotsInstalled = true;
      Iterator iterator = recordSlots.iterator();
      while (iterator.hasNext()) {
        boolean installed;
        int ordinal = ((InstallSlot) iterator.next()).ordinal();
        if (ordinal == 0) {
          PatchData patch = slotStatus.patch;
          installed = patch != null && patch.complete;
        } else if (ordinal == 1) {
          EditedData edit = slotStatus.edited;
          installed = edit != null && edit.complete;
        } else if (ordinal == 2) {
          installed = slotStatus.systemUpdated;
        } else {
          throw new NoWhenBranchMatchedException();
        }
        if (!installed) {
          slotsInstalled = false;
          break;
        }
      }
    } else {
      slotsInstalled = false;
    }
    // Both flags are false without a journal. Otherwise exactly one of them holds, depending on
    // whether the phase is COMMITTED.
    boolean journalFinished = journal != null && journal.phase == JournalPhase.COMMITTED;
    boolean journalOpen = journal != null && journal.phase != JournalPhase.COMMITTED;
    // Live state not updated for 10 s without reaching a final state
    boolean liveStale;
    // Stale means recovery mode, a readable current live file, and no write for at least 10 s. For
    // example, a live file 12 s old in any phase other than DONE, CANCELLED or FAILED is stale.
    if (recovery && live.success && liveCurrent
        && (live.timestamp > 0L && System.currentTimeMillis() - live.timestamp >= 10000L)) {
      String state = live.phase;
      boolean terminal = Intrinsics.areEqual(state, "DONE") || Intrinsics.areEqual(state, "CANCELLED") || Intrinsics.areEqual(state, "FAILED");
      liveStale = !terminal;
    } else {
      liveStale = false;
    }
    Outcome recordStatus = record != null ? record.state : null;
    // For a finished install, this method returns the IdleResult instance; that is the state the
    // "success" variable holds.
    IdleResult success = IdleResult.INSTANCE;
    ImportResult state;
    String source;
    // The record decides first. Without a record, the journal and then the live file decide.
    if (recordStatus != null) {
      switch (recordStatus) {
        case SUCCESS:
          // A SUCCESS record is downgraded to interrupted when any listed slot is not reported
          // installed. An empty slot list keeps it as success.
          if (!recordSlots.isEmpty() && !slotsInstalled) {
            state = new InterruptedResult(getString(2131558729));
            source = "state";
          } else {
            state = success;
            source = "record";
          }
          break;
        case CANCELLED: {
          String message = record.message;
          state = new CancelledResult(message == null ? "" : message);
          source = "record";
          break;
        }
        case FAILED: {
          String message = record.message;
          state = new FailedResult(message == null ? "" : message);
          source = "record";
          break;
        }
        // An INTERRUPTED record is overridden to success when the journal committed and every slot
        // is installed. Otherwise its message, or a default text when blank, is shown.
        case INTERRUPTED:
          if (journalFinished && slotsInstalled) {
            state = success;
            source = "journal";
          } else {
            String message = record.message;
            if (message == null) {
              message = "";
            }
            if (StringsKt.isBlank(message)) {
              message = getString(2131558729);
            }
            state = new InterruptedResult(message);
            source = "record";
          }
          break;
        default:
          throw new NoWhenBranchMatchedException();
      }
    } else if (journalFinished && slotsInstalled) {
      state = success;
      source = "journal";
    } else if (readJournal || journalOpen) {
      state = new InterruptedResult(getString(2131558729));
      source = "journal";
    } else if (!liveStale) {
      state = null;
      source = "state";
    } else {
      state = new InterruptedResult(getString(2131558729));
      source = "state";
    }
    // The record's state name is reported alongside, or an empty string when no record was kept.
    String statusName = record != null ? record.state.name() : null;
    return new InstallRequest(state, source, installId, statusName != null ? statusName : noStatus);
  }

  public final String buildMessage(String detail) {
    // Puts a fixed lead text first and appends the detail after a blank line only when the detail
    // is not null or blank. With no detail, only the lead text remains.
    return CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{getString(2131558670), detail == null || StringsKt.isBlank(detail) ? null : detail}),
        "\n\n", "", "", -1, "...", null);
  }

  public final void scheduleLiveRefresh() {
    // Removing the pending task first means repeated calls within 1.5 s leave a single resolve
    // scheduled.
    mainHandler.removeCallbacks(resolveTask);
    mainHandler.postDelayed(resolveTask, 1500L);
  }

  /** Shows the install page for the given file path and resolves the current state. */
  public final void startInstallFromPath(String path) {
    // Shows an indeterminate install page before anything is known, then hands over to
    // checkInstallState for the real outcome.
    installPending = true;
    setStep(InstallStep.INSTALL);
    installProgress.setIndeterminate(true);
    installProgress.setProgress(0);
    installText.setText(2131558656);
    // The file name is cut after the last '/' and then after the last '\\'. For example,
    // "a/b\\c.zip" gives "c.zip", and "" hides the field.
    String afterSlash = StringsKt.substringAfterLast(path, '/', path);
    String fileName = StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
    installFile.setText(fileName);
    installFile.setVisibility(fileName.length() == 0 ? View.GONE : View.VISIBLE);
    checkInstallState();
  }

  public final void applyInstallOutcome(app.install.InstallResult outcome) {
    // Success shows the success result. A restored Cancelled shows as cancelled; an unrestored one
    // becomes a failure with the lead text. A restored Failed with a VERIFY failure shows as
    // corrupt. Messages of restored failures are shown as they are, and unrestored ones get the
    // lead text added.
    if (outcome instanceof Success) {
      showResult(InstallResult.SUCCESS, null);
    } else {
      InstallResult failed = InstallResult.FAILED;
      if (outcome instanceof Cancelled) {
        if (((Cancelled) outcome).restored) {
          showResult(InstallResult.CANCELLED, "cancelled");
        } else {
          showResult(failed, buildMessage("cancelled"));
        }
      } else {
        if (!(outcome instanceof Failed)) {
          throw new NoWhenBranchMatchedException();
        }
        Failed failure = (Failed) outcome;
        boolean readable = failure.restored;
        if (readable && failure.failure == FailureKind.VERIFY) {
          failed = InstallResult.CORRUPT;
        }
        String message = failure.message;
        showResult(failed, !readable ? buildMessage(message) : message);
      }
    }
  }

  public final void showResult(InstallResult result, String detail) {
    // Clearing the pending flag first stops saved state and lifecycle checks from resuming an
    // install that already has a result.
    installPending = false;
    // The key joins the kind and the detail, for example "FAILED|disk full". It only controls
    // whether the result is logged again.
    String key = result.name() + "|" + (detail == null ? "" : detail);
    if (!Intrinsics.areEqual(key, lastResultKey)) {
      lastResultKey = key;
      logEvent("ui.result", new Pair("kind", result.name()), new Pair("message", detail == null ? "" : detail));
    }
    // Tone defaults to WARN. Ordinal 0 switches it to OK and ordinal 1 to EMPTY, and every other
    // ordinal keeps WARN. Each ordinal picks its own title, message and badge text.
    ValidationLevel tone = ValidationLevel.WARN;
    int title;
    int message;
    int badgeText;
    switch (result.ordinal()) {
      case 0:
        tone = ValidationLevel.OK;
        title = 2131558700;
        message = 2131558701;
        badgeText = 2131558647;
        break;
      case 1:
        tone = ValidationLevel.EMPTY;
        title = 2131558685;
        message = 2131558686;
        badgeText = 2131558645;
        break;
      case 2:
        title = 2131558690;
        message = 2131558691;
        badgeText = 2131558646;
        break;
      case 3:
        title = 2131558687;
        message = 2131558688;
        badgeText = 2131558649;
        break;
      case 4:
        title = 2131558694;
        message = 2131558695;
        badgeText = 2131558649;
        break;
      case 5:
        title = 2131558702;
        message = 2131558703;
        badgeText = 2131558649;
        break;
      case 6:
        title = 2131558696;
        message = 2131558697;
        badgeText = 2131558649;
        break;
      case 7:
        title = 2131558692;
        message = 2131558693;
        badgeText = 2131558648;
        break;
      default:
        throw new NoWhenBranchMatchedException();
    }

    ((TextView) findViewById(2131231002)).setText(title);
    TextView messageView = (TextView) findViewById(2131230999);
    int ordinal = result.ordinal();
    String messageText;
    // The message for ordinal 0 takes the patch name, else the source name, else a fixed fallback.
    // Ordinal 2 takes the detail or a fallback text. All others take no argument.
    if (ordinal == 0) {
      String name;
      if (selectedPatch != null) {
        name = selectedPatch.name;
      } else if (selectedSource != null) {
        name = selectedSource.displayName;
      } else {
        name = getString(2131558716);
      }
      messageText = getString(message, name);
    } else if (ordinal == 2) {
      messageText = getString(message, detail == null ? getString(2131558944) : detail);
    } else {
      messageText = getString(message);
    }
    messageView.setText(messageText);
    TextView detailView = (TextView) findViewById(2131231000);
    String detailText = "";
    // The detail line for ordinal 0 is a fixed text. Ordinal 7 puts the non-blank detail before a
    // fixed text. Others show the detail, or nothing when it is null.
    if (ordinal == 0) {
      detailText = getString(2131558698);
    } else if (ordinal == 7) {
      detailText = CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{detail != null && !StringsKt.isBlank(detail) ? detail : null, getString(2131558665)}),
          "\n\n", "", "", -1, "...", null);
    } else if (detail != null) {
      detailText = detail;
    }
    detailView.setText(detailText);
    boolean interrupted = result == InstallResult.INTERRUPTED;
    Button confirm = (Button) findViewById(2131231001);
    // Only an interrupted result gets different button text, and the listener is told which case
    // it is.
    confirm.setText(interrupted ? 2131558699 : 2131558689);
    confirm.setOnClickListener(new PatchImportReturnListener(interrupted, this));

    TextView badge = resultBadge;
    badge.setText(getString(badgeText));
    // Each of the three tones has its own badge background and text color. A new tone constant
    // would reach the throwing default.
    switch (tone.ordinal()) {
      case 0:
        badge.setBackgroundResource(2131165270);
        badge.setTextColor(getColor(2131034182));
        break;
      case 1:
        badge.setBackgroundResource(2131165275);
        badge.setTextColor(getColor(2131034184));
        break;
      case 2:
        badge.setBackgroundResource(2131165271);
        badge.setTextColor(getColor(2131034186));
        break;
      default:
        throw new NoWhenBranchMatchedException();
    }
    // The step is switched last, so the result views are already filled in when they appear.
    setStep(InstallStep.RESULT);
  }

  public final void setStep(InstallStep step) {
    // A repeated call with the same step counts as not new, so it keeps the install timers and
    // fields as they are.
    boolean newVisit = currentStep != step;
    currentStep = step;
    stepPick.setVisibility(step == InstallStep.PICK ? View.VISIBLE : View.GONE);
    stepScanning.setVisibility(step == InstallStep.SCANNING ? View.VISIBLE : View.GONE);
    stepSummary.setVisibility(step == InstallStep.SUMMARY ? View.VISIBLE : View.GONE);
    stepInstall.setVisibility(step == InstallStep.INSTALL ? View.VISIBLE : View.GONE);
    stepResult.setVisibility(step == InstallStep.RESULT ? View.VISIBLE : View.GONE);
    // Screen stays on while installing; the live progress poll runs only on the install page
    if (step == InstallStep.INSTALL) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      if (newVisit) {
        // Entering the install page starts the live staleness clock from now and clears the
        // timings, last status and logged result of any earlier visit.
        liveUpdatedAt = System.currentTimeMillis();
        installStartedAt = 0L;
        scanStartedAt = 0L;
        lastStatus = null;
        lastResultKey = null;
      }
      // The live poll is re-armed on every install-page call and stopped on every other step.
      timerHandler.removeCallbacks(liveTask);
      timerHandler.postDelayed(liveTask, LIVE_POLL_MS);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      timerHandler.removeCallbacks(liveTask);
    }
    // lastLoggedStep starts as null, so the first call logs even when the step equals the initial
    // PICK, as in onCreate.
    if (newVisit || lastLoggedStep != step) {
      lastLoggedStep = step;
      logEvent("ui.step", new Pair("step", step.name()));
    }
  }

  public final String currentInstallId() {
    // The cached id wins. Otherwise the id is taken from a readable live file that is not older
    // than startedAt, else "".
    if (cachedInstallId.length() > 0) {
      return cachedInstallId;
    }
    File root = gameRootOrNull();
    InstallRecord live = GameSupport.readInstallProgress(root != null ? new File(root, "patch-install-live.properties") : null);
    boolean liveCurrent = !(startedAt > 0L && live.timestamp < startedAt);
    return live.success && liveCurrent ? live.installId : "";
  }

  public final void startScan(PatchSourceSpec source) {
    // Scanning needs the game root, found the same way as in resolveState. Without it, the failed
    // result is shown and no scan starts.
    File root = GameSupport.cachedGameFolder;
    if (root == null) {
      GameSettings settings = new GameSettings(this);
      String gamePath = settings.getGamePath();
      if (gamePath.length() != 0) {
        File gameDir = new File(gamePath);
        if (gameDir.isDirectory() && new File(gameDir, "default.xex").isFile()) {
          root = gameDir.getParentFile();
          if (root == null) {
            root = StorageAccess.resolveGameDir(this, settings).getParentFile();
          }
        } else {
          root = null;
        }
      } else {
        root = null;
      }
    }
    if (root == null) {
      showResult(InstallResult.FAILED, getString(2131558760));
      return;
    }
    selectedSource = source;
    sourceText.setText(getString(2131558707, source.displayName));
    setStep(InstallStep.SCANNING);
    // Each scan gets a new generation number before its daemon "patch-scan" thread starts.
    int generation = ++scanGeneration;
    ThreadsKt.thread(true, true, null, "patch-scan", -1, new PatchScanTask(source, this, generation));
  }

  /** Updates the disk estimate and enables the install button only when installing is possible. */
  public final void updateSpaceStatus() {
    // Does nothing until a scan has produced a patch plan.
    PatchPlan patch = selectedPatch;
    if (patch == null) {
      return;
    }
    InstallSelection options = currentOptions();
    InstallSpace space = GameSupport.estimateSpace(patch, options, backupMode, this);
    boolean anySelected = options.any();
    long peak = space.requiredBytes;
    // The peak needed is always shown. The breakdown lists staging, backup, spool and margin, and
    // adds a line for freed old backups only when that amount is above 0.
    peakValue.setText(getString(2131558681, formatGb(peak)));
    String breakdown;
    if (anySelected) {
      String string = getString(2131558678, formatGb(space.stagingBytes), formatGb(space.backupBytes), formatGb(space.spoolBytes),
          formatGb(space.marginBytes));
      long extra = space.freedOldBackupBytes;
      breakdown = string.concat(extra > 0L ? getString(2131558679, formatGb(extra)) : "");
    } else {
      breakdown = getString(2131558671);
    }
    peakBreakdown.setText(breakdown);
    // Checked in this order: nothing selected, an unfinished journal, missing storage access, then
    // free space and the game folder. The first failing check sets the message and disables the
    // button.
    if (!anySelected) {
      lowSpace.setVisibility(View.GONE);
      installButton.setEnabled(false);
      return;
    }
    if (GameSupport.hasJournal(this)) {
      lowSpace.setVisibility(View.VISIBLE);
      lowSpace.setText(2131558650);
      installButton.setEnabled(false);
      return;
    }
    if (StorageAccess.isAccessMissing(this)) {
      lowSpace.setVisibility(View.VISIBLE);
      lowSpace.setText(2131558755);
      installButton.setEnabled(false);
      return;
    }
    long available = space.availableBytes;
    if (available >= peak && GameSupport.getGameFolder(this) != null) {
      lowSpace.setVisibility(View.GONE);
      installButton.setEnabled(true);
    } else {
      lowSpace.setVisibility(View.VISIBLE);
      // Example: with 3 GB free and a 4 GB peak, the warning shows the platform-formatted free
      // size and "4.00 GB", and the button stays disabled.
      lowSpace.setText(getString(2131558666, Formatter.formatFileSize(this, available), formatGb(peak)));
      installButton.setEnabled(false);
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Becomes true only when the saved state says an install was pending.
    boolean restorePending = false;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_patch_import);
    GameSupport.applyEdgeToEdge(this, true);
    findViewById(2131230792).setOnClickListener(new PatchImportClickListener(this, 5));
    setTitle(getString(2131558715));
    getApplicationContext().getSharedPreferences("pes17", MODE_PRIVATE);
    GameSupport.appContext = getApplicationContext();
    Intent startIntent = getIntent();
    slotName = startIntent.getStringExtra(EXTRA_SLOT);
    // An unknown backup mode falls back to NONE
    try {
      String backupName = startIntent.getStringExtra(EXTRA_BACKUP);
      // A missing extra becomes "", and valueOf("") throws, which lands in the NONE fallback
      // below.
      backupMode = BackupMode.valueOf(backupName != null ? backupName : "");
    } catch (Throwable t) {
      backupMode = BackupMode.NONE;
    }

    stepPick = findViewById(R.id.step_pick);
    stepScanning = findViewById(R.id.step_scanning);
    stepSummary = findViewById(R.id.step_summary);
    stepInstall = findViewById(R.id.step_install);
    stepResult = findViewById(R.id.step_result);
    sourceText = (TextView) findViewById(2131230901);
    summarySource = (TextView) findViewById(2131231048);
    summaryFocus = (TextView) findViewById(2131231046);
    summarySkipped = (TextView) findViewById(2131231047);
    summaryWarning = (TextView) findViewById(2131231049);
    peakValue = (TextView) findViewById(R.id.peak_value);
    peakBreakdown = (TextView) findViewById(R.id.peak_breakdown);
    lowSpace = (TextView) findViewById(R.id.low_space);
    advancedToggle = (Button) findViewById(R.id.advanced_toggle);
    advancedGroup = findViewById(R.id.advanced_panel);
    installPatchSwitch = (SwitchCompat) findViewById(R.id.install_patch_switch);
    installEditSwitch = (SwitchCompat) findViewById(R.id.install_edit_switch);
    installSystemSwitch = (SwitchCompat) findViewById(R.id.install_system_switch);
    systemWarning = (TextView) findViewById(R.id.system_warning);
    installButton = (Button) findViewById(R.id.install_button);
    installProgress = (ProgressBar) findViewById(R.id.install_progress);
    installText = (TextView) findViewById(R.id.install_text);
    installFile = (TextView) findViewById(R.id.install_file);
    resultBadge = (TextView) findViewById(R.id.result_badge);

    ((Button) findViewById(2131230962)).setOnClickListener(new PatchImportClickListener(this, 7));
    ((Button) findViewById(2131230963)).setOnClickListener(new PatchImportClickListener(this, 8));
    ((Button) findViewById(2131230965)).setOnClickListener(new PatchImportClickListener(this, 9));
    ((Button) findViewById(2131230899)).setOnClickListener(new PatchImportClickListener(this, 0));
    ((Button) findViewById(2131231045)).setOnClickListener(new PatchImportClickListener(this, 1));
    ((Button) findViewById(2131230909)).setOnClickListener(new PatchImportClickListener(this, 2));
    ((Button) findViewById(2131231001)).setOnClickListener(new PatchImportClickListener(this, 3));
    advancedToggle.setOnClickListener(new PatchImportClickListener(this, 4));
    installSystemSwitch.setOnCheckedChangeListener(new PatchImportCheckListener(this, 0));
    installPatchSwitch.setOnCheckedChangeListener(new PatchImportCheckListener(this, 1));
    installEditSwitch.setOnCheckedChangeListener(new PatchImportCheckListener(this, 2));
    installButton.setOnClickListener(new PatchImportClickListener(this, 6));

    // All install switches start unchecked
    installPatchSwitch.setChecked(false);
    installEditSwitch.setChecked(false);
    installSystemSwitch.setChecked(false);
    // Run once by hand, so the toggle color and warning match the switches from the start.
    refreshSystemWarning();

    getOnBackPressedDispatcher().addCallback(this, new BackCallbackEntry(this, 3));
    // Notification permission (Android 13+)
    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
      // The request code 71 identifies this permission request in any later result callback.
      requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 71);
    }
    fromNotification = startIntent.getBooleanExtra(EXTRA_NOTIFY_RUNNING, false);
    // Restoring startedAt keeps the staleness cutoffs from before the recreation.
    startedAt = savedInstanceState != null
        ? savedInstanceState.getLong(KEY_STARTED_AT, 0L)
        : 0L;
    // A fresh start that is not following a running install drops the previous snapshot
    if (savedInstanceState == null) {
      if (!PatchInstallService.running && !fromNotification && !PatchInstallService.running) {
        PatchInstallService.activeState = null;
      }
    }
    if (savedInstanceState != null) {
      restorePending = savedInstanceState.getBoolean(KEY_PENDING, false);
    }
    // Chooses the first step: a running service opens the install page and binds. A saved pending
    // install or a notification launch resolves the outcome. Anything else opens the picker.
    if (PatchInstallService.running) {
      installPending = true;
      setStep(InstallStep.INSTALL);
      installText.setText(getString(2131558724));
      bindInstallService();
    } else if (!restorePending && !fromNotification) {
      setStep(InstallStep.PICK);
    } else {
      startInstallFromPath("");
    }
  }

  @Override
  public final void onDestroy() {
    // Advancing both counters makes the numbers held by running scan and resolve threads differ
    // from the current ones.
    scanGeneration++;
    resolveCount++;
    // Clears every pending task on both handlers before unbinding, so no poll or watchdog runs
    // after destruction.
    mainHandler.removeCallbacksAndMessages(null);
    timerHandler.removeCallbacksAndMessages(null);
    releaseService(true);
    bindRequestedAt = 0L;
    super.onDestroy();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see the new extras.
    setIntent(intent);
    fromNotification = intent.getBooleanExtra(EXTRA_NOTIFY_RUNNING, false);
    // A running service goes to the install page. A notification tap on any step except a result
    // re-resolves from scratch. A pending install or install page is checked again.
    if (PatchInstallService.running) {
      installPending = true;
      setStep(InstallStep.INSTALL);
      bindInstallService();
    } else if (fromNotification && currentStep != InstallStep.RESULT) {
      startInstallFromPath("");
    } else if (PatchInstallService.running) {
      bindInstallService();
    } else if (installPending || currentStep == InstallStep.INSTALL) {
      checkInstallState();
    }
  }

  @Override
  public final void onPause() {
    // Logs the step and whether the service runs when the screen leaves the foreground.
    logEvent("ui.pause",
        new Pair("step", currentStep.name()),
        new Pair("runningNow", String.valueOf(PatchInstallService.running)));
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
    logEvent("ui.resume",
        new Pair("step", currentStep.name()),
        new Pair("runningNow", String.valueOf(PatchInstallService.running)));
    // Returning to the install page with no running service triggers a new outcome check, since
    // the install may have ended while in the background.
    if (!PatchInstallService.running && currentStep == InstallStep.INSTALL) {
      checkInstallState();
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Being on the install page also counts as pending, so recreation returns there even after the
    // flag was cleared.
    outState.putBoolean(KEY_PENDING, installPending || currentStep == InstallStep.INSTALL);
    outState.putLong(KEY_STARTED_AT, startedAt);
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Binds when the service runs, otherwise checks the outcome if an install was being followed.
    if (PatchInstallService.running) {
      bindInstallService();
    } else if (installPending || currentStep == InstallStep.INSTALL) {
      checkInstallState();
    }
    if (currentStep == InstallStep.INSTALL) {
      // Resets the staleness clock so time spent stopped does not count toward a stale live state.
      liveUpdatedAt = System.currentTimeMillis();
      timerHandler.removeCallbacks(liveTask);
      timerHandler.postDelayed(liveTask, LIVE_POLL_MS);
    }
  }

  @Override
  public final void onStop() {
    // Stops the poll and unbinds while not visible. Resetting bindRequestedAt keeps the next
    // connection wait from starting at the old request.
    timerHandler.removeCallbacks(liveTask);
    releaseService(true);
    bindRequestedAt = 0L;
    super.onStop();
  }

  /** Asks for an archive password; the third button is offered only when {@code withNeutral} is set. */
  public final void showPathDialog(String fileName, boolean withNeutral, Function1 callback) {
    TextView input = new EditText(this);
    input.setHint(getString(2131558672));
    // text password
    input.setInputType(129);
    input.setSingleLine(true);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(2131558675);
    String text = getString(2131558673) + "\n\n" + fileName;
    builder.setMessage(text);
    builder.setView(input);
    builder.setNegativeButton(2131558459, new DialogResultListener(callback, 0));
    // The positive button's listener is given the input field so it can pass the typed text to the
    // callback. Cancel and the optional neutral button report through the same callback with their
    // own indexes.
    builder.setPositiveButton(2131558676, new DialogActionListener(callback, 7, input));
    if (withNeutral) {
      builder.setNeutralButton(2131558674, new DialogResultListener(callback, 1));
    }
    builder.show();
  }

  public final void tryStartInstall() {
    // Needs both a scanned plan and its source, otherwise does nothing.
    PatchPlan patch = selectedPatch;
    if (patch == null) {
      return;
    }
    PatchSourceSpec source = selectedSource;
    if (source == null) {
      return;
    }
    // While the service runs or an unfinished journal exists, no install starts, and the status is
    // refreshed to explain why.
    if (!PatchInstallService.running && !GameSupport.hasJournal(this)) {
      if (StorageAccess.isAccessMissing(this)) {
        updateSpaceStatus();
        return;
      }
      InstallSelection options = currentOptions();
      // Replacing system files needs an explicit confirmation first
      if (options.system && !warningAcknowledged) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131558740);
        builder.setMessage(2131558737);
        builder.setNegativeButton(2131558738, new PatchImportDialogListener(this, 0));
        builder.setPositiveButton(2131558739, new PatchImportDialogListener(this, 1));
        builder.show();
        return;
      }
      InstallSpace space = GameSupport.estimateSpace(patch, options, backupMode, this);
      // Space is checked again at the moment of starting, using the same estimate as the summary.
      if (space.availableBytes >= space.requiredBytes && options.any()) {
        try {
          if (!PatchInstallService.running) {
            // Dropping the old snapshot keeps checkInstallState from reading the previous run's
            // outcome.
            PatchInstallService.activeState = null;
          }
          // The tracking fields are reset before the start call, so startedAt is earlier than
          // anything the new run writes.
          startedAt = System.currentTimeMillis();
          cancelRequested = false;
          progressSeen = false;
          cachedInstallId = "";
          lastSize = -1L;
          lastTimestamp = -1L;
          lastStatus = null;
          GameSupport.startInstall(this, source, options, backupMode);
        } catch (Throwable e) {
          String message = e.getMessage();
          showResult(InstallResult.FAILED, message == null ? e.toString() : message);
          return;
        }
        installPending = true;
        installProgress.setIndeterminate(false);
        installProgress.setProgress(0);
        installText.setText(getString(2131558724));
        installFile.setText("");
        installFile.setVisibility(View.GONE);
        setStep(InstallStep.INSTALL);
        bindInstallService();
        return;
      }
      updateSpaceStatus();
      return;
    }
    updateSpaceStatus();
  }

  public final void bindInstallService() {
    // Does nothing while a bind is held.
    if (serviceBound) {
      return;
    }
    bindRequestedAt = System.currentTimeMillis();
    Object bindResult;
    try {
      bindResult = bindService(new Intent(this, PatchInstallService.class), serviceConnection, BIND_AUTO_CREATE);
    } catch (Throwable e) {
      bindResult = Boolean.FALSE;
    }
    // Treats a thrown exception like a refused bind. In that case the flag stays false and the
    // outcome is checked instead. Because bindRequestedAt is already set, that check does not try
    // to bind again.
    if (!(serviceBound = (Boolean) bindResult)) {
      logDisconnect("bind_failed");
      checkInstallState();
    }
  }

  /** Leaves directly when nothing is installing, otherwise asks for confirmation first. */
  public final void confirmCancel() {
    // With no running service, the screen just closes without asking.
    if (!PatchInstallService.running) {
      finish();
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(2131558655);
    builder.setMessage(2131558652);
    builder.setNegativeButton(2131558653, null);
    builder.setPositiveButton(2131558654, new PatchImportDialogListener(this, 2));
    builder.show();
  }

  public final InstallSelection currentOptions() {
    // Reads the three switches as they are now, so every caller sees the current choice.
    boolean patch = installPatchSwitch.isChecked();
    boolean edit = installEditSwitch.isChecked();
    boolean system = installSystemSwitch.isChecked();
    return new InstallSelection(patch, edit, system);
  }

  public final void releaseService(boolean unbind) {
    // Removes this screen's listener from the service's listener list when both the listener and
    // the binder are known. Any error there is ignored.
    ActionHandler listener = serviceListener;
    PatchBinder binder = bindingHolder;
    if (listener != null && binder != null) {
      try {
        binder.service.listeners.remove(listener);
      } catch (Throwable e) {
        // the service may already be gone
      }
    }
    // References to the service are dropped even when the activity stays bound. serviceBound
    // changes only when unbind is set.
    serviceListener = null;
    bindingHolder = null;
    installService = null;
    serviceConnected = false;
    if (unbind) {
      if (serviceBound) {
        try {
          unbindService(serviceConnection);
        } catch (Throwable e) {
          // already unbound
        }
      }
      serviceBound = false;
    }
  }

  public final File gameRootOrNull() {
    // Same root lookup as in resolveState and startScan, except that any Throwable along the way
    // gives null.
    Object root;
    try {
      root = GameSupport.cachedGameFolder;
      if (root == null) {
        GameSettings settings = new GameSettings(this);
        String gamePath = settings.getGamePath();
        if (gamePath.length() != 0) {
          File gameDir = new File(gamePath);
          if (gameDir.isDirectory() && new File(gameDir, "default.xex").isFile()) {
            root = gameDir.getParentFile();
            if (root == null) {
              root = StorageAccess.resolveGameDir(this, settings).getParentFile();
            }
          } else {
            root = null;
          }
        } else {
          root = null;
        }
      }
    } catch (Throwable e) {
      root = null;
    }
    return (File) root;
  }
}
