/*
 * Drives the captures screen under Robolectric: it seeds capture folders in the app's external
 * files directory, opens CapturesActivity, and checks the listing, the per-row action menu,
 * sharing, saving to Downloads, single delete and clear-all. The fake Downloads store is installed
 * before the activity starts so the save step lands in its recorded rows and files. Each
 * background job is awaited with waitFor before the next step reads its result. All steps share
 * one activity and one captures folder, so their order matters: share and save must leave the
 * older capture in place for the delete step to remove it.
 */
package com.teltevo.recomp;

import static com.teltevo.recomp.TestHost.click;
import static com.teltevo.recomp.TestHost.confirm;
import static com.teltevo.recomp.TestHost.row;
import static com.teltevo.recomp.TestHost.unzip;
import static com.teltevo.recomp.TestHost.waitFor;
import static com.teltevo.recomp.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The captures manager lists the capture folders, shares, saves to Downloads, deletes one and clears all. */
@RunWith(RobolectricTestRunner.class)
public class CapturesJobsTest {

    /**
     * A click on a row opens the action menu as a dialog, and the latest dialog is taken as that
     * menu, so no other dialog may open between the click and this read.
     */
    private static AlertDialog actions(CapturesActivity a, int row) {
        a.captureList.performItemClick(null, row, row);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void capturesAreListedSharedSavedDeletedAndCleared() throws Exception {
        TestHost.Downloads downloads = TestHost.Downloads.install();
        TestHost.prepare();
        // Only the two capture-named folders should be listed; the pending folder and the loose
        // zip are there to show that other entries are not counted as captures.
        File captures = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "captures");
        File older = new File(captures, "capture-20240101-100000");
        File newer = new File(captures, "capture-20240102-100000");
        write(new File(older, "frames/0001.png"), new byte[100]);
        write(new File(older, "report.txt"), new byte[50]);
        write(new File(newer, "report.txt"), new byte[2048]);
        write(new File(captures, "pending/0001.png"), new byte[10]);
        File leftover = write(new File(captures, "capture-20231231-100000.zip"), new byte[10]);

        CapturesActivity a = TestHost.controller(CapturesActivity.class, null).setup().get();
        // Loading runs in the background, so the test waits until both captures are listed and the
        // stray zip left from an earlier share has been swept away.
        waitFor(() -> a.captures.size() == 2 && !leftover.exists());
        // Captures are ordered newest first, so the newer folder is at index 0.
        assertEquals(newer, a.captures.get(0).file);
        // Size and file count include nested folders: the older capture's frame and report give
        // 100 + 50 = 150 bytes in 2 files.
        assertEquals(150, a.captures.get(1).size);
        assertEquals(2, a.captures.get(1).count);
        // The summary totals both captures: 150 + 2048 = 2198 bytes, shown as 2 KB.
        assertEquals(a.getString(R.string.captures_summary, 2, "2 KB"), ((TextView) a.infoText).getText().toString());
        assertTrue(a.clearAllButton.isEnabled());
        String row = row(a.captureList, 1);
        // A row starts with the folder name, then a line with the size in bytes and further
        // details after the separator.
        assertTrue(row, row.startsWith(older.getName() + "\n150 B · "));

        // Share: a zip of the folder, sent through the captures FileProvider.
        AlertDialog menu = actions(a, 1);
        // The menu has three actions, in this order: share, save to Downloads and delete.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        menu.getListView().performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the actual ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(a.getPackageName() + ".captures", shared.getAuthority());
        assertEquals(older.getName() + ".zip", shared.getLastPathSegment());
        // The shared zip is written next to the capture folders, and each entry's path starts with
        // the capture's name. Here there are two entries, the frame and the report.
        Map<String, String> zipped = unzip(new FileInputStream(new File(captures, older.getName() + ".zip")));
        assertEquals(zipped.keySet().toString(), 2, zipped.size());
        assertTrue(zipped.containsKey(older.getName() + "/frames/0001.png"));

        // Save to Downloads: a MediaStore row under Download/PES18 holding the zip; the zip is not kept.
        int toasts = ShadowToast.shownToastCount();
        // The second action saves the capture to Downloads.
        actions(a, 1).getListView().performItemClick(null, 1, 1);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(a.getString(R.string.captures_saved_to, "Download/PES18/" + older.getName() + ".zip"),
                ShadowToast.getTextOfLatestToast());
        // The fake store records each inserted row and keeps each written file by row id, and the
        // first id is 1.
        assertEquals("Download/PES18", downloads.rows.get(0).getAsString("relative_path"));
        try (FileInputStream in = new FileInputStream(downloads.files.get(1L))) {
            assertEquals(2, unzip(in).size());
        }
        // The zip built for saving is removed once it has been copied.
        assertFalse(new File(captures, older.getName() + ".zip").exists());

        // Delete one: the action asks first; a long press asks the same.
        actions(a, 1).getListView().performItemClick(null, 2, 2);
        // The third action deletes, but only after a confirmation dialog with the delete message.
        click(confirm(null, a.getString(R.string.captures_delete_message)), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> a.captures.size() == 1);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        // A long press on what is now the only row opens the same confirmation, titled with the
        // capture's name. It is only checked here, not answered, so the newer capture survives
        // until clear-all.
        a.captureList.getOnItemLongClickListener().onItemLongClick(a.captureList, null, 0, 0);
        confirm(newer.getName(), null);

        // Clear all: confirm, then everything under captures goes and the list is empty.
        a.clearAllButton.performClick();
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> a.captures.isEmpty());
        // The captures folder itself stays, but it is left empty.
        assertEquals(0, captures.list().length);
        assertEquals(a.getString(R.string.captures_empty), ((TextView) a.infoText).getText().toString());
        // With nothing to clear, the button is disabled.
        assertFalse(a.clearAllButton.isEnabled());
    }
}
