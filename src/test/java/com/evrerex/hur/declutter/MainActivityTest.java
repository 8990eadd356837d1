/*
 * Drives MainActivity through Robolectric from launch to deletion: granting or denying storage,
 * listing picture folders in the spinner, searching, showing the grid, and confirming or
 * cancelling the delete dialog. mountStorage diverts every AsyncTask the app starts into the
 * background list, so each test decides when that work runs by calling runBackground and can check
 * the screen in between. Files are written under the shadow external storage directory with
 * Pictures. launch passes the permission answer back under request code 786, the same code the
 * app's request carries.
 */
package com.evrerex.hur.declutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app's background tasks, held here until the test runs them. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void mountStorage() {
        // Storage is mounted for every test; deniedOrUnmountedListsNoFolders unmounts it before
        // its second launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask hands its work to this list instead of running it, so nothing in the
        // background moves until runBackground.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @Test
    public void launchShowsMainScreenAndAsksForStorage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Declutter", activity.getSupportActionBar().getTitle());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // launch answers with this same code, so the app treats its answer as the reply to this
        // request.
        assertEquals(786, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Before any search the grid is hidden and the delete item is not shown.
        assertEquals(View.GONE, activity.idGrid.getVisibility());
        assertFalse(activity.optionsMenu.findItem(R.id.delete).isVisible());

        // Clicking Start before any folder is listed leaves the progress dialog closed.
        activity.btnStart.performClick();
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void grantListsEachImageFolderOnce() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Android, the hidden .thumbnails folder and Notes, whose only file ends in .txt, must not
        // appear, even though all of them hold PNG data. Pictures holds two images but must appear
        // once, and DCIM, with no image of its own, not at all.
        Pictures.write(new File(root, "Pictures/a.png"), Pictures.SQUARE);
        Pictures.write(new File(root, "Pictures/b.gif"), Pictures.SQUARE);
        Pictures.write(new File(root, "DCIM/Camera/c.JPG"), Pictures.SQUARE);
        Pictures.write(new File(root, "Android/d.png"), Pictures.SQUARE);
        Pictures.write(new File(root, "DCIM/.thumbnails/e.png"), Pictures.SQUARE);
        Pictures.write(new File(root, "Notes/f.txt"), Pictures.SQUARE);

        MainActivity activity = launch(PackageManager.PERMISSION_GRANTED);
        // The scan is left to a background task, so the main thread is not held up.
        assertNull(activity.idSpinner.getAdapter());
        runBackground();

        // Folders are named by their last path part, so DCIM/Camera shows as Camera. spinnerItems
        // fails if a name repeats.
        assertEquals(new HashSet<>(Arrays.asList("Pictures", "Camera")), spinnerItems(activity));
    }

    @Test
    public void deniedOrUnmountedListsNoFolders() throws Exception {
        Pictures.write(new File(Environment.getExternalStorageDirectory(), "Pictures/a.png"),
                Pictures.SQUARE);

        MainActivity denied = launch(PackageManager.PERMISSION_DENIED);
        runBackground();
        // When permission is denied, no scan sets an adapter at all.
        assertNull(denied.idSpinner.getAdapter());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity unmounted = launch(PackageManager.PERMISSION_GRANTED);
        runBackground();
        // When storage is unmounted, the scan still runs but sets an empty adapter.
        assertEquals(0, unmounted.idSpinner.getAdapter().getCount());
    }

    @Test
    public void startListsExtraCopiesAndShowsDelete() throws Exception {
        File[] files = writeDuplicates();
        MainActivity activity = launch(PackageManager.PERMISSION_GRANTED);
        // Lists the folders, so Start has one to search.
        runBackground();

        activity.btnStart.performClick();
        // The search is only queued, so the dialog still shows and delete is still hidden.
        assertTrue(activity.progressDialog.isShowing());
        assertFalse(activity.optionsMenu.findItem(R.id.delete).isVisible());
        runBackground();

        assertFalse(activity.progressDialog.isShowing());
        assertEquals(View.VISIBLE, activity.idGrid.getVisibility());
        assertTrue(activity.optionsMenu.findItem(R.id.delete).isVisible());
        // The thumbnails are decoded by a background task, not on the main thread.
        assertNull(activity.idGrid.getAdapter());
        // The search's result queued the thumbnail task, and this runs it.
        runBackground();
        Adapter grid = activity.idGrid.getAdapter();
        assertEquals(1, grid.getCount());
        View item = grid.getView(0, null, activity.idGrid);
        String name = ((TextView) item.findViewById(R.id.text)).getText().toString();
        // Only the extra copy of the identical pair is listed. Which file counts as the extra one
        // is not fixed, so either name passes.
        assertTrue(name.equals(files[0].getName()) || name.equals(files[1].getName()));
        // The thumbnail bitmap reached the ImageView through GridViewAdapter.
        assertNotNull(((ImageView) item.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void startWithoutDuplicatesSaysSo() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        Pictures.write(new File(folder, "a.png"), Pictures.SQUARE);
        // Different pictures, so the search finds nothing to list.
        Pictures.write(new File(folder, "c.png"), Pictures.STRIPE);
        MainActivity activity = searched();

        assertEquals("No Duplicates Found", ShadowToast.getTextOfLatestToast());
        // The grid still gets an adapter, only empty, and delete stays hidden.
        assertEquals(0, activity.idGrid.getAdapter().getCount());
        assertFalse(activity.optionsMenu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void deleteAfterConfirmationKeepsOneCopy() throws Exception {
        File[] files = writeDuplicates();
        MainActivity activity = searched();

        AlertDialog dialog = askToDelete(activity);
        assertEquals(activity.getString(R.string.dialog_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.dialog_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runBackground();

        // Exactly one of the identical pair survives; the exclusive or fails both when both remain
        // and when both are gone.
        assertTrue(files[0].exists() ^ files[1].exists());
        // The distinct picture is never touched.
        assertTrue(files[2].exists());
        // The deleted entry is removed from the grid as well.
        assertEquals(0, activity.idGrid.getAdapter().getCount());
    }

    @Test
    public void cancelDeletesNothing() throws Exception {
        File[] files = writeDuplicates();
        MainActivity activity = searched();

        askToDelete(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runBackground();

        for (File file : files) {
            assertTrue(file.exists());
        }
        // Cancelling leaves the grid with its one entry.
        assertEquals(1, activity.idGrid.getAdapter().getCount());
    }

    /** Two byte-identical copies, one under an upper-case extension, and a different picture. */
    private static File[] writeDuplicates() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        File[] files = {new File(folder, "a.png"), new File(folder, "b.PNG"), new File(folder, "c.png")};
        Pictures.write(files[0], Pictures.SQUARE);
        // A byte copy, so both files decode and hash alike.
        Files.copy(files[0].toPath(), files[1].toPath());
        Pictures.write(files[2], Pictures.STRIPE);
        return files;
    }

    private static MainActivity launch(int grantResult) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the result handler directly instead of answering the real request, so the test
        // picks whether storage is granted.
        activity.onRequestPermissionsResult(786,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{grantResult});
        return activity;
    }

    /** Folders listed, the first searched and its thumbnails shown. */
    private MainActivity searched() {
        MainActivity activity = launch(PackageManager.PERMISSION_GRANTED);
        // The first run lists the folders and the second runs the search, whose result queues the
        // thumbnail task for the third.
        runBackground();
        activity.btnStart.performClick();
        runBackground();
        runBackground();
        return activity;
    }

    private static AlertDialog askToDelete(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.delete);
        // The latest dialog is the one that the delete item opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Runs what the main looper holds, the background tasks queued so far, then their results on
     * the main looper. A task that a result starts waits for the next call.
     */
    private void runBackground() {
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing means a task queued while these run lands in the emptied list
        // instead of changing the one being looped over.
        List<Runnable> queued = new ArrayList<>(background);
        background.clear();
        for (Runnable task : queued) {
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<String> spinnerItems(MainActivity activity) {
        Set<String> items = new HashSet<>();
        Adapter adapter = activity.idSpinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // add returns false for a name already seen, so a folder listed twice fails the test.
            assertTrue(items.add((String) adapter.getItem(i)));
        }
        return items;
    }
}
