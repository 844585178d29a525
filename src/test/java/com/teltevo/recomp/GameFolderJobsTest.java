/*
 * Tests the game folder chooser on its own and from the two screens that start it. Each test sets
 * up GameFolderActivity under Robolectric and answers its document-tree picker request with a tree
 * URI on primary external storage. It then waits for the dialog that the background folder check
 * posts and clicks that dialog's buttons. Assertions read the activity's result code and
 * "game_folder.path" extra, plus the "gameDirectory" and "pendingFolder" values in the "pes17"
 * preferences. Tests use TestHost.storageAccess to grant or withdraw all-files access, which
 * decides whether the check runs at once or waits.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.gameFolder;
import static com.teltevo.recomp.TestHost.idle;
import static com.teltevo.recomp.TestHost.message;
import static com.teltevo.recomp.TestHost.storageAccess;
import static com.teltevo.recomp.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** GameFolderActivity, and the screens that start it: Patches, Settings. The SHA-256 check of
 * default.xex stays in force: a made folder is refused, and only the refusal dialog's own "Use anyway" returns it. */
@RunWith(RobolectricTestRunner.class)
public class GameFolderJobsTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Robolectric's external storage root; a tree id "primary:X" names the folder storage/X, so
     * folders the tests make here are the ones the activity resolves.
     */
    private File storage;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        prefs = app.getSharedPreferences("pes17", 0);
        storage = Environment.getExternalStorageDirectory();
        // Access is granted by default so a pick goes straight to the folder check; two tests
        // withdraw it to reach the permission path.
        storageAccess(app, true);
    }

    @Test
    public void refusesMadeGameFolderAndReturnsItOnlyWhenUsedAnyway() throws Exception {
        File game = madeGame("Games/PES2018/game");
        // The start path becomes the picker's initial URI: storage/Games turns into document id
        // "primary:Games", as the assertion below expects.
        Intent start = new Intent(app, GameFolderActivity.class)
                .putExtra("game_folder.start_path", new File(storage, "Games").getAbsolutePath());
        GameFolderActivity activity = build(start);
        // The picker request is already queued once setup returns, before any click.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Games"),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

        // The picked tree is the parent folder, yet the refusal names its "game" subfolder, so the
        // activity finds the game inside the picked folder.
        pickTree(activity, picker, "primary:Games/PES2018");
        // The dialog comes from a background check, so it has to be polled for rather than read at
        // once.
        AlertDialog refusal = awaitDialog();
        assertEquals(app.getString(R.string.game_folder_wrong_version) + "\n\n" + game.getAbsolutePath(), message(refusal));
        // A refusal keeps the activity open and stores nothing until the user chooses.
        assertFalse(activity.isFinishing());
        assertEquals("", prefs.getString("gameDirectory", ""));

        // The positive button is the refusal's "Use anyway"; only it finishes with RESULT_OK and
        // writes gameDirectory.
        click(refusal, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(game.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("game_folder.path"));
        assertEquals(game.getAbsolutePath(), prefs.getString("gameDirectory", ""));
    }

    @Test
    public void folderWithoutGameAndClosedPickerReturnNothing() throws Exception {
        File empty = new File(storage, "Empty");
        // mkdirs must succeed so the check sees a real folder that simply has no default.xex.
        assertTrue(empty.mkdirs());
        GameFolderActivity activity = build(new Intent(app, GameFolderActivity.class));
        pickTree(activity, shadowOf(activity).getNextStartedActivityForResult().intent, "primary:Empty");
        AlertDialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.game_folder_no_game_fmt, empty.getAbsolutePath()), message(dialog));
        // Confirming the no-game dialog ends with RESULT_CANCELED, unlike the refusal's positive
        // button.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        GameFolderActivity closed = build(new Intent(app, GameFolderActivity.class));
        // A closed picker is delivered as RESULT_CANCELED with null data, and the activity
        // finishes without a dialog.
        shadowOf(closed).receiveResult(shadowOf(closed).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        // Neither path wrote a game folder.
        assertEquals("", prefs.getString("gameDirectory", ""));
    }

    /** Without all-files access the folder waits in pendingFolder until access is granted in the settings screen. */
    @Test
    public void folderWaitsForStorageAccess() throws Exception {
        File game = madeGame("PES18");
        storageAccess(app, false);
        // The controller is kept so the same activity can be paused and resumed once access is
        // granted.
        ActivityController<GameFolderActivity> controller =
                TestHost.controller(GameFolderActivity.class, new Intent(app, GameFolderActivity.class)).setup();
        GameFolderActivity activity = controller.get();
        pickTree(activity, shadowOf(activity).getNextStartedActivityForResult().intent, "primary:PES18");
        // Without access the resolved path is parked under "pendingFolder" instead of being
        // checked.
        assertEquals(game.getAbsolutePath(), prefs.getString("pendingFolder", ""));
        // Read without waiting: the permission question is already showing when receiveResult
        // returns.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.storage_permission_message), message(ask));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings screen is opened for this app's own package through a "package:" data URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        storageAccess(app, true);
        // Clearing the old permission dialog lets awaitDialog return only the dialog posted after
        // resume.
        ShadowDialog.reset();
        // The resume is what picks up the pending folder; with access now granted, the usual check
        // runs and refuses the made folder.
        controller.pause().resume();
        AlertDialog refusal = awaitDialog();
        assertEquals(app.getString(R.string.game_folder_wrong_version) + "\n\n" + game.getAbsolutePath(), message(refusal));
    }

    @Test
    public void patchesChoosesGameFolder() throws Exception {
        File game = madeGame("PES2018");
        PatchesActivity patches = TestHost.controller(PatchesActivity.class, null).setup().get();
        Button select = patches.findViewById(R.id.patches_select_folder);
        // Wait for background loading, so the button's visibility reflects the finished check and
        // not a default.
        awaitIdle();
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        Intent started = shadowOf(patches).getNextStartedActivityForResult().intent;
        // chooseAnyway runs a second GameFolderActivity with the very intent Patches sent and
        // hands back its OK result.
        shadowOf(patches).receiveResult(started, Activity.RESULT_OK, chooseAnyway(started, "primary:PES2018"));
        // The button hides only after Patches handles the result, so it is polled.
        waitFor(() -> select.getVisibility() == View.GONE);
        assertEquals(game.getAbsolutePath(), prefs.getString("gameDirectory", ""));
    }

    @Test
    public void settingsManagesStorageAndGameFolder() throws Exception {
        File game = madeGame("PES 2018");
        storageAccess(app, false);
        SettingsActivity settings = TestHost.controller(SettingsActivity.class, null).setup().get();
        awaitIdle();
        // Views and strings here are looked up by raw resource ids; the same ids are read again
        // after each step to compare texts.
        TextView paths = settings.findViewById(2131230957);
        assertEquals(app.getString(2131558811), paths.getText().toString());
        assertEquals(app.getString(2131558922), ((TextView) settings.findViewById(2131231042)).getText().toString());
        Button grant = settings.findViewById(2131230883);
        // The grant button shows only while all-files access is missing.
        assertEquals(View.VISIBLE, grant.getVisibility());
        grant.performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(settings).getNextStartedActivity().getAction());
        // Access is granted by hand, since nothing returns from the settings screen in the test.
        storageAccess(app, true);

        settings.findViewById(2131230811).performClick();
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        // This button starts GameFolderActivity for a result rather than choosing a folder itself.
        assertEquals(GameFolderActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, chooseAnyway(started, "primary:PES 2018"));
        awaitIdle();
        // After the result, the path text is formatted with the chosen folder and the grant button
        // is hidden now that access is present.
        assertEquals(app.getString(2131558810, game.getAbsolutePath()), paths.getText().toString());
        assertEquals(app.getString(2131558919), ((TextView) settings.findViewById(2131231042)).getText().toString());
        assertEquals(View.GONE, grant.getVisibility());

        settings.findViewById(2131230872).performClick();
        // The clearing button asks for confirmation; the positive answer clears the folder.
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The null default shows the key is kept with an empty value rather than removed.
        assertEquals("", prefs.getString("gameDirectory", null));
        assertEquals(app.getString(2131558811), paths.getText().toString());

        settings.findViewById(2131230906).performClick();
        // The last button starts InstallActivity.
        assertEquals(InstallActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs GameFolderActivity as started, picks the tree, and takes the refusal's "Use anyway"; returns its result. */
    private Intent chooseAnyway(Intent start, String treeId) throws Exception {
        // Builds from the caller's intent so that extras and component match what the screen under
        // test asked for.
        GameFolderActivity activity = build(start);
        pickTree(activity, shadowOf(activity).getNextStartedActivityForResult().intent, treeId);
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity shadow = shadowOf(activity);
        // Fails here if "Use anyway" did not finish the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    /** A folder holding a default.xex that is not the supported game's. */
    private File madeGame(String path) throws IOException {
        // Its default.xex holds test text, so the SHA-256 check refuses every folder made this
        // way.
        return gameFolder(new File(storage, path), "XEX2 made by the test");
    }

    private static GameFolderActivity build(Intent start) {
        // setup drives create, start and resume, so the picker request is already pending when
        // this returns.
        return TestHost.controller(GameFolderActivity.class, start).setup().get();
    }

    private static void pickTree(GameFolderActivity activity, Intent picker, String treeId) {
        // Dropping earlier dialogs before delivering the pick means awaitDialog sees only the
        // dialog this pick causes.
        ShadowDialog.reset();
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    }

    /** Waits for the folder check thread's dialog. */
    private static AlertDialog awaitDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was created but never shown would fail here instead of passing silently.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Lets the screens' background loaders finish. */
    private static void awaitIdle() throws InterruptedException {
        // Each of the 25 rounds sleeps 20 ms so background threads can make progress and then
        // calls idle(); about 500 ms in total.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
