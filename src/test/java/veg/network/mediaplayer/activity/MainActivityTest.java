/*
 * Checks MainActivity's navigation: the start view and its tab bar, tab buttons and side-menu
 * rows, the files view, the uploader row, the connectivity broadcast and cleanup inside the
 * streams list. Before each test the shared settings are reset to tab 5 with thumbnails off, the
 * controllers return to their playback tabs, and only then is the activity built. Menu rows are
 * chosen through real touch events in tapMenuRow(). Private fields of the streams list are reached
 * by reflection through field() to inspect its thumbnail pool.
 */
package veg.network.mediaplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

import veg.network.mediaplayer.adapter.FilesList;
import veg.network.mediaplayer.adapter.GridAdapter;
import veg.network.mediaplayer.adapter.MenuAdapter.MenuAdapterItem;
import veg.network.mediaplayer.adapter.StreamLandList;
import veg.network.mediaplayer.adapter.StreamsList;
import veg.network.mediaplayer.controllers.NetworkController;
import veg.network.mediaplayer.controllers.NetworkStreamsController;
import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.enums.NetworkStreamsTab;
import veg.network.mediaplayer.enums.StreamLandTab;
import veg.network.mediaplayer.enums.ViewMode;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class MainActivityTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // the settings and controllers are process-wide: each test starts from the defaults
        SharedSettings settings = SharedSettings.getInstance(RuntimeEnvironment.getApplication());
        // Tab 5 opens the view the first test expects, StreamLand Watch; the tab switches in the
        // tests then store 6 and 7.
        settings.selectedTabNum = 5;
        settings.showThumbnails = false;
        StreamLandController.getInstance().changeTabChannels(StreamLandTab.PLAY_CHANNELS);
        NetworkStreamsController.getInstance().changeTabChannels(NetworkStreamsTab.PLAY_CHANNELS);
        // setup() runs create, start and resume, so the views and the options menu exist before a
        // test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Each test ends with its activity paused, stopped and destroyed.
        controller.pause().stop().destroy();
    }

    @Test
    public void startsInStreamLandWatchWithItsListAndTabBar() {
        // sMainActivity holds the created activity, and the application object is a MyApplication.
        assertSame(activity, MainActivity.sMainActivity);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(ViewMode.VM_StreamLand_Watch, activity.getViewMode());
        assertTrue(activity.getCurrentList() instanceof StreamLandList);
        // The grid's adapter is the current list object itself.
        assertSame(activity.getCurrentList(), activity.getListDocuments().getAdapter());
        assertEquals("StreamLand - Watch", activity.getTitle().toString());
        assertTrue(activity.findViewById(R.id.tabs_streamland).isShown());
        assertTrue(!activity.findViewById(R.id.tabs_streams).isShown());
        // With no channels stored, the empty-list view is the one shown.
        assertTrue(activity.findViewById(R.id.empty_list).isShown());

        // its Stream tab button switches the list to the broadcast channels and is remembered
        activity.findViewById(R.id.btn_streamland_broadcasts).performClick();
        assertEquals(ViewMode.VM_StreamLand_Stream, activity.getViewMode());
        assertEquals(StreamLandController.DB_TAG_BROADCAST, StreamLandController.getInstance().getItemTag());
        // The click also stores tab number 6 in the shared settings.
        assertEquals(6, SharedSettings.getInstance().selectedTabNum);
    }

    @Test
    public void sideMenuStreamsStreamRowShowsTheBroadcastStreams() {
        // tapMenuRow() opens the side menu and taps the row; afterwards the menu must be closed
        // again.
        tapMenuRow(ViewMode.VM_Streams_Stream);
        assertTrue(activity.getCurrentList() instanceof StreamsList);
        assertEquals("ns_broadcasts", NetworkStreamsController.getInstance().getItemTag());
        assertEquals("Streams - Stream", activity.getTitle().toString());
        assertTrue(activity.findViewById(R.id.tabs_streams).isShown());
        assertTrue(!activity.findViewById(R.id.tabs_streamland).isShown());
        assertTrue(!activity.isMenuShown());
        // The Streams Stream row stores tab number 7.
        assertEquals(7, SharedSettings.getInstance().selectedTabNum);
    }

    @Test
    public void filesRowShowsTheFolderOfAMediaFile() throws Exception {
        // A video row under Movies/ gets a path from the resolver, and the file is then created on
        // disk so the files view can find it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/");
        Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            file.createNewFile();
        }

        tapMenuRow(ViewMode.VM_Files);
        assertTrue(activity.getCurrentList() instanceof FilesList);
        assertTrue(activity.isModeFile());
        GridView grid = activity.getListDocuments();
        // The single media file yields one tile, and that tile is labelled with its folder name,
        // Movies.
        assertEquals(1, grid.getAdapter().getCount());
        // getView() with a null convertView inflates a fresh tile to read its label.
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("Movies", ((TextView) tile.findViewById(R.id.document_text_1)).getText().toString());
        assertTrue(!activity.findViewById(R.id.empty_list).isShown());
    }

    @Test
    public void wifiRowStartsTheUploaderOnceAndKeepsTheMode() {
        tapMenuRow(ViewMode.VM_WiFi);
        // The WiFi row starts UploaderActivity only once: a second getNextStartedActivity()
        // returns null, and the view mode stays on Watch.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("veg.network.mediaplayer.activity.UploaderActivity", started.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(ViewMode.VM_StreamLand_Watch, activity.getViewMode());
    }

    @Test
    public void connectivityBroadcastReachesTheNetworkController() {
        // The flag is cleared first so that only the broadcast can set it back; idle() lets the
        // registered receiver run on the main looper.
        NetworkController.sNETWORK_ON = false;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NetworkController.sNETWORK_ON);
    }

    @Test
    public void streamsListClosesItsCursorAndItsFinishedThumbnailPool() throws Exception {
        GridAdapter streams = activity.getStreamsList();
        // The first Refresh() opens a cursor, and CloseGuard is reset after it, so only the second
        // Refresh() is checked; any cursor left unclosed would appear in getErrors().
        streams.Refresh();
        ShadowCloseGuard.reset();
        streams.Refresh();
        assertEquals(new ArrayList<Throwable>(), ShadowCloseGuard.getErrors());

        // With thumbnails on, StartThumbnailUpdate() starts a worker pool, reached by reflection
        // through linkExtractor, threadPool and executor.
        SharedSettings.getInstance().showThumbnails = true;
        streams.StartThumbnailUpdate();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field(field(field(streams, "linkExtractor"), "threadPool"), "executor");
        // its two workers walk the empty list and end
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < 2; i++) {
            // Waits in 10 ms steps, at most 500 of them, until 2 tasks have completed, draining
            // the looper each step for work posted back.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once its workers are done, RefreshThumbnailUpdate() must leave the pool shut down;
        // StopThumbnailUpdate() then ends the update.
        streams.RefreshThumbnailUpdate();
        assertTrue(pool.isShutdown());
        streams.StopThumbnailUpdate();
    }

    /**
     * Reads a field declared on the object's own class, private ones included; getDeclaredField()
     * does not search superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Opens the side menu with the home button and taps the row of the mode, as a finger does. */
    private void tapMenuRow(ViewMode mode) {
        // The home item opens the side menu at once, as the next line checks.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isMenuShown());
        // Advances the looper's clock by 100 ms and runs what falls due, so work the menu posted
        // with a delay has run before its rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        // Only child views, the rows laid out on screen, are searched; each carries its
        // MenuAdapterItem as the tag.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (((MenuAdapterItem) row.getTag()).getViewMode() == mode) {
                long t = SystemClock.uptimeMillis();
                // A down and an up at (5,5), 50 ms apart, make a tap, and the following idle()
                // runs the click it posts.
                row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // If no laid-out row matches, the test fails and names the mode.
        throw new AssertionError("no row for " + mode);
    }
}
