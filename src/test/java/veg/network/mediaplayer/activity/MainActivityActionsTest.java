/*
 * Drives MainActivity under Robolectric through actions on the user's own channel list. The tests
 * add, edit and swipe-delete a camera channel, preview a channel in the add/edit dialog, import a
 * playlist from a local HTTP server, search, open help and open a file handed over by intent.
 * Before each test, start() resets the process-wide settings and controllers and then builds a
 * fresh activity, and stop() takes it down afterwards. Results are checked in the UI (dialogs, the
 * grid adapter) and in the database through rows(), which reads the "my" tag. Dialog work and
 * posted callbacks run only when the test drains the main looper with idle() or idleDialog().
 */
package veg.network.mediaplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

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

import veg.mediaplayer.sdk.MediaPlayer;
import veg.network.mediaplayer.controllers.NetworkStreamsController;
import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.enums.NetworkStreamsTab;
import veg.network.mediaplayer.enums.StreamLandTab;
import veg.network.mediaplayer.enums.ViewMode;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

/**
 * The qualifiers fix a 400x800 dp screen, so layouts and the touch coordinates sent by the swipe
 * are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class MainActivityActionsTest {

    /**
     * Kept so that stop() drives the same activity that start() built; activity is its instance.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // The settings object and both controllers are singletons that outlive a test, so they are
        // reset here before the activity reads them.
        SharedSettings settings = SharedSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.selectedTabNum = 1; // Streams, Watch
        settings.showThumbnails = false;
        // Both controllers are put back on their playback tabs, because an earlier test may have
        // left another tab selected.
        StreamLandController.getInstance().changeTabChannels(StreamLandTab.PLAY_CHANNELS);
        NetworkStreamsController.getInstance().changeTabChannels(NetworkStreamsTab.PLAY_CHANNELS);
        // setup() runs create, start and resume and makes the activity visible, so the options
        // menu and the grid exist when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Each test ends with its activity paused, stopped and destroyed before the next one
        // builds another.
        controller.pause().stop().destroy();
    }

    @Test
    public void cameraChannelIsAddedAskedAboutEditedAndSwipedAway() {
        // The add dialog is shown through the main looper, so idleDialog() drains the looper
        // before it fetches the latest dialog.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        Dialog dialog = idleDialog();
        Spinner vendor = (Spinner) dialog.findViewById(R.id.dialog_select_vendor);
        // The vendor is chosen and the looper drained before the model spinner's adapter is read,
        // so the model list is read only after the vendor change has been handled.
        vendor.setSelection(((ArrayAdapter<String>) vendor.getAdapter()).getPosition("Generic RTSP"));
        idle();
        Spinner model = (Spinner) dialog.findViewById(R.id.dialog_select_model);
        model.setSelection(((ArrayAdapter<String>) model.getAdapter()).getPosition("Main stream"));
        ((EditText) dialog.findViewById(R.id.dialog_ed_name)).setText("Gate");
        ((EditText) dialog.findViewById(R.id.dialog_edit_host)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.dialog_edit_port)).setText("8554");
        dialog.findViewById(R.id.dialog_btn_generate_url).performClick();
        String url = "rtsp://127.0.0.1:8554/stream1";
        assertEquals(url, ((EditText) dialog.findViewById(R.id.dialog_ed_url)).getText().toString());
        dialog.findViewById(R.id.dialog_but_positive).performClick();
        // Draining after the save lets the database write and the grid refresh run before the
        // asserts.
        idle();
        // rows() joins name and url with a space, so this single entry proves that the name and
        // the URL were stored together under the "my" tag.
        assertEquals(List.of("Gate " + url), rows("my"));
        // The grid's adapter count shows that the visible list follows the database.
        assertEquals(1, activity.getListDocuments().getAdapter().getCount());

        // the same URL again: the dialog asks, and "keep it" keeps one row
        shadowOf(activity).clickMenuItem(R.id.action_add);
        // A second add dialog gets only the URL that is already stored.
        dialog = idleDialog();
        ((EditText) dialog.findViewById(R.id.dialog_ed_url)).setText(url);
        dialog.findViewById(R.id.dialog_but_positive).performClick();
        // Saving a duplicate URL does not write at once; it opens an AlertDialog, which is now the
        // latest dialog, and its message must be the url-exists string.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_url_exist_message), shadowOf(ask).getMessage().toString());
        // The negative button is the "keep it" answer; the add dialog is then closed with its own
        // negative button, so the count stays at 1.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog.findViewById(R.id.dialog_but_negative).performClick();
        idle();
        assertEquals(1, rows("my").size());

        // editing changes the row and keeps the port it shows
        activity.onChannelEdit((GridData) activity.getListDocuments().getAdapter().getItem(0), false);
        dialog = idleDialog();
        assertEquals("Gate", ((EditText) dialog.findViewById(R.id.dialog_ed_name)).getText().toString());
        // The edit dialog is prefilled from the stored channel, including port 8554.
        assertEquals("8554", ((EditText) dialog.findViewById(R.id.dialog_edit_port)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_ed_name)).setText("Back gate");
        dialog.findViewById(R.id.dialog_but_positive).performClick();
        idle();
        assertEquals(List.of("Back gate " + url), rows("my"));
        // The edited item keeps 8554 in its port field after the rename.
        assertEquals(8554, ((GridData) activity.getListDocuments().getAdapter().getItem(0)).port);

        // a swipe over the tile asks, and deletes after the answer
        GridView grid = activity.getListDocuments();
        // All three events share the down time t; x goes 150, 90, 10 at y 40 over 40 ms, a
        // leftward drag of 140 px across the first row of tiles.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 40, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 90, 40, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, 40, 0));
        // The swipe alone deletes nothing; it only opens the confirmation dialog answered next.
        assertEquals(1, rows("my").size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive answer, draining the looper lets the delete and the grid refresh run.
        idle();
        assertTrue(rows("my").isEmpty());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void channelPreviewsPlayThoughAnotherStatusFollowsTheirStart() {
        veg.network.mediaplayer.dialog.ChannelInfo info = new veg.network.mediaplayer.dialog.ChannelInfo();
        info.setName("News");
        info.setUrl("http://127.0.0.1:1/news.ts");
        // The channel is written straight into the database, and refreshList() reloads the grid so
        // that item 0 is this channel.
        new ChannelListDatabaseHelper(activity).addChannel("my", info);
        activity.refreshList();
        activity.onChannelEdit((GridData) activity.getCurrentList().getItem(0), false);   // a stream's dialog
        // The helper closes each dialog at its end, so the add dialog opened next is the latest
        // dialog the second call finds.
        previewPlaysThoughAnotherStatusFollows();
        shadowOf(activity).clickMenuItem(R.id.action_add);   // a camera's dialog
        previewPlaysThoughAnotherStatusFollows();
    }

    /**
     * Sends two player statuses straight to the dialog's callback without letting the main looper
     * run between them, then expects the preview label to show the snapshot text; the negative
     * button closes the dialog afterwards.
     */
    private void previewPlaysThoughAnotherStatusFollows() {
        Dialog dialog = idleDialog();
        // The add/edit dialog object is itself the player callback, so it receives the statuses
        // directly.
        MediaPlayer.MediaPlayerCallback preview = (MediaPlayer.MediaPlayerCallback) activity.mAddChannelDialog;
        preview.Status(202);   // PLP_PLAY_SUCCESSFUL, then VRP_FIRSTFRAME before the UI thread runs
        preview.Status(305);
        // Only here do the UI updates posted by both statuses run, in the order they were posted.
        idle();
        assertEquals(activity.getString(R.string.dialog_preview_snapshot),
                ((TextView) dialog.findViewById(R.id.dialog_status_preview)).getText().toString());
        dialog.findViewById(R.id.dialog_but_negative).performClick();
        idle();
    }

    @Test
    public void playlistUrlAddsItsVideoEntriesAndSkipsAudio() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back with getAddress()
        // when the playlist URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Three entries: a .ts video, an .mp3 audio and an rtsp stream whose group-title holds
            // a quoted comma, yet whose expected name is Sport.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,News\nhttp://127.0.0.1:1/news.ts\n"
                    + "#EXTINF:-1,Radio\nhttp://127.0.0.1:1/radio.mp3\n"
                    + "#EXTINF:-1 group-title=\"a,b\",Sport\nrtsp://127.0.0.1:1/sport\n").getBytes("UTF-8");
            // The length sent in the headers is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            shadowOf(activity).clickMenuItem(R.id.action_add_playlist);
            Dialog dialog = idleDialog();
            ((EditText) dialog.findViewById(R.id.dialog_ed_url)).setText(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u");
            dialog.findViewById(R.id.dialog_but_positive).performClick();
            // The download runs while isLocked stays true; each round drains the looper and sleeps
            // 20 ms, for at most 200 rounds, and the asserts run whether or not it finished.
            for (int i = 0; i < 200 && activity.isLocked; i++) {
                idle();
                Thread.sleep(20);
            }
        } finally {
            // The server stops even if a dialog step throws; stop(0) does not wait for open
            // exchanges.
            server.stop(0);
        }
        // News and Sport keep their playlist order, and the Radio .mp3 entry is absent.
        assertEquals(List.of("News http://127.0.0.1:1/news.ts", "Sport rtsp://127.0.0.1:1/sport"), rows("my"));
        assertEquals(2, activity.getListDocuments().getAdapter().getCount());
    }

    @Test
    public void helpOpensAboutAndSearchNarrowsTheList() {
        // Robolectric records the started intent instead of launching it, and
        // getNextStartedActivity() returns that intent.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ChannelListDatabaseHelper db = new ChannelListDatabaseHelper(activity);
        // Two channels are written directly into the database, and refreshList() loads them into
        // the current list.
        for (String name : new String[] {"Garden", "Street"}) {
            veg.network.mediaplayer.dialog.ChannelInfo info = new veg.network.mediaplayer.dialog.ChannelInfo();
            info.setName(name);
            info.setUrl("rtsp://127.0.0.1:1/" + name);
            db.addChannel("my", info);
        }
        activity.refreshList();
        assertEquals(2, activity.getCurrentList().getCount());
        // newIntent() delivers the search intent as onNewIntent() would; the query GARD in
        // capitals still matches only Garden, leaving 1 item.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "GARD"));
        assertEquals(1, activity.getCurrentList().getCount());
        assertEquals("Garden", ((GridData) activity.getCurrentList().getItem(0)).name);
        // An empty query lifts the filter, and both rows come back.
        activity.setQuery("");
        assertEquals(2, activity.getCurrentList().getCount());
    }

    @Test
    public void uploaderNotificationSelectsTheReceivedFileAndPlaysIt() throws Exception {
        // Inserting a video row under DCIM/<recorder_path>/ makes the resolver assign it a file
        // path, which is read back from the DATA column.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "upload.mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + activity.getString(R.string.recorder_path) + "/");
        Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        // The file itself is created on disk at that path, together with its parent folders.
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        SharedSettings.getInstance().RecordPath = new File(path).getParent(); // where the uploader puts files

        // A MainActivity intent carrying the path in its "file" extra is delivered as a new intent
        // to the running activity.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("file", path));
        assertEquals(ViewMode.VM_Recorded, activity.getViewMode());
        assertTrue(activity.isStartedByIntent);
        assertEquals(path, activity.getCurrentList().get_sel().url);
        assertTrue(activity.isPreviewShown());
    }

    /**
     * Returns the rows stored under a tag as "name url" strings, in cursor order; the cursor is
     * closed by try-with-resources, and a tag with no rows gives an empty list.
     */
    private List<String> rows(String tag) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = new ChannelListDatabaseHelper(activity).readChannelForPresentation(tag)) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndexOrThrow("name")) + " " + c.getString(c.getColumnIndexOrThrow("url")));
        }
        return rows;
    }

    /**
     * Drains the looper first so that a dialog whose showing was posted is already created, then
     * returns the most recently shown dialog.
     */
    private Dialog idleDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs every task already due on Robolectric's main looper; posted work does not run until it
     * is drained.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
