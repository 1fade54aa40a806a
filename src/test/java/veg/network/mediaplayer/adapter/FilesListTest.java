/*
 * Drives the main screen's Files, Recorded and M3U lists against Robolectric's media store. add
 * inserts a row and writes the file at the path the row reports. The activity is then refreshed or
 * switched to another mode, and each tile is read back by building a fresh cell through the grid's
 * adapter. Each test gets its own activity from start and tears it down in stop. The
 * SharedSettings singleton keeps its values from one test to the next, which is why start resets
 * the fields the tests change. Some work finishes on worker threads that post to the main looper,
 * so tests call idleUntil to wait for it.
 */
package veg.network.mediaplayer.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.enums.ViewMode;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

/** The Files, Recorded and M3U modes of the main screen, over the media store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class FilesListTest {

    /**
     * Built anew for each test in start and destroyed in stop.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * A separate helper over the item-info database, used to store playback times and read them
     * back after a rename or delete.
     */
    ItemInfoDatabaseHelper info;

    @Before
    public void start() {
        SharedSettings settings = SharedSettings.getInstance(RuntimeEnvironment.getApplication());
        // Tab 0 is Files. showThumbnails is switched off again because the thumbnail test switches
        // it on, and the singleton would otherwise keep that value for later tests.
        settings.selectedTabNum = 0; // Files
        settings.showThumbnails = false;
        // the settings outlive a test, its storage does not; and this media store keeps DCIM here
        settings.RecordPath = Environment.getExternalStorageDirectory() + "/DCIM/"
                + RuntimeEnvironment.getApplication().getString(R.string.recorder_path);
        // The settings are set before setup, so the activity starts with them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        info = new ItemInfoDatabaseHelper(activity);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void folderTileOpensToItsFileWithDurationAndBackReturns() throws Exception {
        File clip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "clip.mp4", 125000, null);
        activity.refreshList();
        assertEquals(1, list().getCount());
        assertEquals("Movies", text(0, R.id.document_text_1));
        // Only the start of the folder's second line is checked, so any text after the file count
        // is allowed.
        assertTrue(text(0, R.id.document_text_2), text(0, R.id.document_text_2).startsWith("1 file"));

        // Passing true opens the folder tile, and the list becomes that folder's files.
        activity.selectChannel(item(0), true);
        assertEquals(1, list().getCount());
        assertEquals(clip.getPath(), item(0).url);
        assertTrue(text(0, R.id.document_text_2), text(0, R.id.document_text_2).startsWith("02:05"));

        // Back leaves the folder and shows the folder tiles again.
        activity.onBackPressed();
        assertEquals(1, list().getCount());
        assertTrue(item(0).isDirectory);

        // a scan of the storage reports to the main screen, which lists the folders again
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", "cam.mp4", 0, null);
        ((FilesList) list()).ScanStart();
        idleUntil(() -> list().getCount() == 2);
        assertEquals(2, list().getCount());
    }

    @Test
    public void recordedListsTheRecordPathAndStepsNextAndPrevious() throws Exception {
        // This relative path matches the RecordPath set in start, since both are DCIM plus
        // recorder_path under external storage.
        String records = "DCIM/" + activity.getString(R.string.recorder_path) + "/";
        File a = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, records, "a.mp4", 0, null);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, records, "b.mp4", 0, null);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "c.mp4", 0, null);
        // Recorded mode lists only the two files under the record path; c.mp4 in Movies is left
        // out, so the count is 2.
        activity.onUpdate(ViewMode.VM_Recorded);
        GridAdapter list = list();
        assertEquals(2, list.getCount());
        GridData first = list.getFirstItem(), second = item(1);
        assertEquals(a.getPath(), first.url); // sorted by name

        activity.selectChannel(first, false);
        // From a the next item is b. From b the previous item is a, and there is no next one, so
        // stepping stops at the ends and does not wrap.
        assertSame(second, list.getNextSelectedItem(0));
        activity.selectChannel(second, false);
        assertSame(first, list.getPreviousSelectedItem(0));
        assertNull(list.getNextSelectedItem(0));
        assertFalse(list.IsCanBackFromSelectedItem());
    }

    @Test
    public void renameFromTheLongPressMenuKeepsTheExtensionMovesTheFileAndItsInfoAndRefusesBadNames() throws Exception {
        File clip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Holiday.2024/", "clip.mp4", 0, null);
        playedAt(clip.getPath(), 42);
        activity.refreshList();
        GridData folder = item(0);
        assertEquals("Holiday.2024", folder.name);
        activity.selectChannel(folder, true);
        GridAdapter list = list();
        GridData file = item(0);
        // With taken.mp4 already in the folder, RenameItem must return -3 for the name "taken".
        new File(clip.getParentFile(), "taken.mp4").createNewFile();

        // The '?' makes the name bad: a toast is shown and clip.mp4 stays where it is.
        renameByLongPress(file, "a?b");
        assertEquals(activity.getString(R.string.rename_bad_name), ShadowToast.getTextOfLatestToast());
        assertTrue(clip.exists());
        assertEquals(-3, list.RenameItem(file, "taken"));
        // The typed name has no extension, and the file keeps ".mp4", becoming trip.mp4; its tile
        // shows "trip" without the extension.
        renameByLongPress(file, "trip");
        File trip = new File(clip.getParentFile(), "trip.mp4");
        assertTrue(trip.exists() && !clip.exists());
        assertEquals(trip.getPath(), file.url);
        assertEquals("trip", text(0, R.id.document_text_1));
        assertEquals(42, info.getItemLastTimePlayback(trip.getPath()));

        // a folder takes the new name as it is: its dotted part is no extension
        assertEquals(0, list.RenameItem(folder, "Trip"));
        File moved = new File(clip.getParentFile().getParentFile(), "Trip/trip.mp4");
        assertTrue(moved.exists());
        assertEquals(42, info.getItemLastTimePlayback(moved.getPath()));
    }

    @Test
    public void deleteFromTheLongPressMenuRemovesFilesRowsInfoAndTiles() throws Exception {
        File clip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "clip.mp4", 0, null);
        File kept = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "kept.mp4", 0, null);
        // Two files in Movies and one in DCIM/Songs give two folder tiles.
        File song = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Songs/", "song.mp4", 0, null);
        playedAt(clip.getPath(), 42);
        activity.refreshList();
        assertEquals(2, list().getCount());

        // a folder tile: its playable files go, and so does the tile
        deleteByLongPress(list().getItemByString(song.getParent()));
        assertFalse(song.exists());
        assertEquals(1, list().getCount());

        // a file in an open folder: the folder stays open with the other file
        activity.selectChannel(item(0), true);
        deleteByLongPress(list().getItemByString(clip.getPath()));
        assertFalse(clip.exists());
        // A playback time of 0 shows that the file's info row went with it.
        assertEquals(0, info.getItemLastTimePlayback(clip.getPath()));
        assertEquals(1, list().getCount());
        assertEquals(kept.getPath(), item(0).url);
        activity.onBackPressed();
        // After going back, the Movies tile counts only the one remaining file.
        assertTrue(text(0, R.id.document_text_2), text(0, R.id.document_text_2).startsWith("1 file"));
    }

    @Test
    public void thumbnailLandsInTheItemInfoDatabaseAndTheCell() throws Exception {
        SharedSettings.getInstance().showThumbnails = true;
        // A single thumbnail thread.
        SharedSettings.getInstance().thumbnailThreadCount = 1;
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "clip.mp4", 0, null);
        activity.refreshList();
        activity.selectChannel(item(0), true);
        final GridData clip = item(0);

        // The worker sets draw only after the thumbnail is made, so the test polls for it.
        idleUntil(() -> clip.draw != null);
        // The info row is looked up by url and lastModified. It must hold an image and stream info
        // that names the file.
        ItemInfoDatabaseHelper.ItemInfo row = info.getItemInfo(clip.url, clip.lastModified);
        assertNotNull(row.thumb_img1);
        assertTrue(row.additional_info.contains(new File(clip.url).getName()));
        GridView grid = activity.getListDocuments();
        // A newly built cell must show the very same drawable the item holds.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertSame(clip.draw, ((ImageView) cell.findViewById(R.id.document_item)).getDrawable());
    }

    @Test
    public void m3uModeListsPlaylistFilesAScanRefreshesItAndOpeningImports() throws Exception {
        // A non-null content makes add give the row the playlist MIME type. The file holds one
        // channel, named Cam.
        File m3uFile = add(MediaStore.Files.getContentUri("external"), "Download/", "list.m3u", 0, "#EXTM3U\n#EXTINF:-1,Cam\nrtsp://127.0.0.1:1/cam\n");
        activity.onUpdate(ViewMode.VM_M3U);
        assertEquals(1, list().getCount());
        assertEquals(m3uFile.getName(), text(0, R.id.document_text_1));

        // An empty but non-null content still marks the row as a playlist, and the file is written
        // with no bytes.
        add(MediaStore.Files.getContentUri("external"), "Download/", "more.m3u", 0, "");
        ((FilesListExt) list()).ScanStart();
        idleUntil(() -> list().getCount() == 2);
        assertEquals(2, list().getCount());

        // opening a playlist imports its channels into the streams list
        activity.selectChannel(list().getItemByString(m3uFile.getPath()), true);
        // The import runs in the background; the activity clears isLocked when it is done, and by
        // then it has switched to the streams list holding the one imported channel.
        idleUntil(() -> !activity.isLocked);
        assertEquals(ViewMode.VM_Streams_Watch, activity.getViewMode());
        assertEquals(1, list().getCount());
        assertEquals("Cam", item(0).name);
    }

    /** Runs the main looper, where workers post and wait, until done (10 s at most), and once more. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper, sleeping 10 ms between checks. After 10 s it returns without
        // failing, and the caller's next assertion reports the timeout.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void renameByLongPress(GridData item, String name) {
        activity.onChannelLongPress(item);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // Rename
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the rename and any refresh it posts before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deleteByLongPress(GridData item) {
        activity.onChannelLongPress(item);
        // The menu index depends on the tile: Delete is item 0 on a folder and item 1 on a file.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item.isDirectory ? 0 : 1); // Delete
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GridAdapter list() {
        // The current list changes with the mode and with each folder opened, so it is fetched
        // again on every call and never kept.
        return activity.getCurrentList();
    }

    private GridData item(int position) {
        return (GridData) list().getItem(position);
    }

    private String text(int position, int id) {
        GridView grid = activity.getListDocuments();
        // Builds a new cell for the position each time, so the text reflects the list's present
        // state.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
    }

    private void playedAt(String url, long time) {
        ItemInfoDatabaseHelper.ItemInfo in = info.new ItemInfo();
        in.url = url;
        in.last_time_playback = time;
        info.updateOrAddInfo(in);
    }

    /** A media-store row, and its file where the row says (this provider keeps rows without files). */
    private File add(Uri table, String dir, String name, long durationMs, String content) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        // The duration is stored only when it is positive, so the callers that pass 0 get rows
        // without one.
        if (durationMs > 0)
            values.put(MediaStore.Video.Media.DURATION, durationMs);
        if (content != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-mpegurl");
        Uri uri = activity.getContentResolver().insert(table, values);
        File file;
        // The provider picks the file path; it is read back from the DATA column of the new row.
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each file gets at least the word "frames", so no media file is empty; playlists get
            // their given content.
            out.write((content != null ? content : "frames").getBytes("UTF-8"));
        }
        return file;
    }
}
