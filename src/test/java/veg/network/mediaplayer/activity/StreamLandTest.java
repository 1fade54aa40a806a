/*
 * Exercises StreamLandList's loading from an HTTP channel server and its cancellation, plus the
 * playback and broadcast tabs and the activity each one opens. It also covers the player, the
 * capture activity's key check, QR code and network handling, the QR scanner's frame decoding, and
 * cursor cleanup. The class has no @Before or @After, so each test sets up and tears down its own
 * state. Background work is awaited with waitFor(), which polls a condition while draining the
 * main looper. Channel lists come from LIST, served by ChannelListServer or a local HttpServer,
 * and QR images are built and read with ZXing.
 */
package veg.network.mediaplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import veg.mediacapture.sdk.MediaCapture;
import veg.network.mediaplayer.adapter.GridAdapter;
import veg.network.mediaplayer.adapter.StreamLandList;
import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.dialog.ChannelInfo;
import veg.network.mediaplayer.enums.StreamLandTab;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.stub.ChannelListServer;
import veg.network.mediaplayer.util.SharedSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class StreamLandTest {

    /**
     * Harbour has a non-working rtsp sub-channel and a working https one, Square has one
     * non-working sub-channel, and Gone is marked deleted; the load test expects Harbour to take
     * its working URL, Square its only URL, and Gone to be left out.
     */
    static final String LIST = "<Channels>"
            + "<Channel ID=\"1\" name=\"Harbour\"><subchannel url=\"rtsp://127.0.0.1/a\" working=\"0\"/>"
            + "<subchannel url=\"https://portal.example/watch?channel=harbour\" working=\"1\"/></Channel>"
            + "<Channel ID=\"2\" name=\"Square\"><subchannel url=\"rtsp://127.0.0.1/b\" working=\"0\"/></Channel>"
            + "<Channel ID=\"3\" name=\"Gone\" status=\"deleted\"><subchannel url=\"rtsp://127.0.0.1/c\" working=\"1\"/></Channel>"
            + "</Channels>";

    @Test
    public void loadAddsTheServersChannelsAndCompletes() throws Exception {
        // Thumbnails and the playback tab are set here because no shared setup runs before this
        // test.
        SharedSettings.getInstance(RuntimeEnvironment.getApplication()).showThumbnails = false;
        StreamLandController.getInstance().changeTabChannels(StreamLandTab.PLAY_CHANNELS);
        File xml = File.createTempFile("webcams", ".xml");
        // LIST is written to a temp file for ChannelListServer; the static HttpChannelsUrl is
        // pointed at that server before the list loads.
        Files.write(xml.toPath(), LIST.getBytes(StandardCharsets.UTF_8));
        ChannelListServer server = new ChannelListServer(xml);
        StreamLandList.HttpChannelsUrl = server.url();
        try {
            List<Boolean> completed = new ArrayList<>();
            // completed collects each value passed to the list's completion callback.
            StreamLandList list = newList(completed);
            list.Load();
            // Load() shows a ProgressDialog at once, which is checked before waiting.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
            waitFor(() -> !completed.isEmpty());

            // The callback reports true and the progress dialog has been dismissed.
            assertEquals(true, completed.get(0));
            assertFalse(dialog.isShowing());
            // the working sub-channel is a channel's url; the deleted channel is left out
            assertEquals(2, list.getCount());
            assertEquals("https://portal.example/watch?channel=harbour", item(list, "Harbour").url);
            assertEquals("rtsp://127.0.0.1/b", item(list, "Square").url);
        } finally {
            server.stop();
            xml.delete();
        }
    }

    @Test
    public void cancelledLoadAddsNothing() throws Exception {
        // a channel server slower than the user's Cancel: it answers once the test lets it
        CountDownLatch answer = new CountDownLatch(1);
        // answered records whether the handler ever got past the latch.
        AtomicBoolean answered = new AtomicBoolean();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            // The handler blocks for up to 5 s on the latch and ignores an interrupt.
            try { answer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            answered.set(true);
            byte[] body = LIST.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        slow.start();
        // HttpChannelsUrl points at the root of the slow server.
        StreamLandList.HttpChannelsUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        try {
            List<Boolean> completed = new ArrayList<>();
            StreamLandList list = newList(completed);
            // Load() shows the progress dialog, and its positive button, pressed next, acts as
            // Cancel while the server is still blocked.
            list.Load();
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> !completed.isEmpty());
            // Cancel didn't wait for the server's answer, and the download ended without it
            assertFalse(answered.get());
            assertEquals(0, list.getCount());
        } finally {
            // Releasing the latch lets the handler thread finish, and stop(0) then ends the server
            // without waiting.
            answer.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void tabsListTheirChannelsAndOpenThePlayerTheScannerOrTheBroadcaster() {
        // The same reset MainActivityTest does: tab 5, thumbnails off, playback tab.
        SharedSettings settings = SharedSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.selectedTabNum = 5;
        settings.showThumbnails = false;
        StreamLandController.getInstance().changeTabChannels(StreamLandTab.PLAY_CHANNELS);
        ChannelListDatabaseHelper db = new ChannelListDatabaseHelper(RuntimeEnvironment.getApplication());
        // One channel is stored under each tag: a portal URL for playback and an rtmp URL for
        // broadcast.
        db.addChannel(StreamLandController.DB_TAG_PLAYBACK, channel("Harbour", "https://portal.example/watch?channel=harbour-key"));
        db.addChannel(StreamLandController.DB_TAG_BROADCAST, channel("My camera", "rtmp://127.0.0.1/live/cam"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        GridAdapter list = activity.getCurrentList();
        // Only the playback channel appears on the default tab.
        assertEquals(1, list.getCount());
        // Selecting it starts the player with the extra "harbour-key", the value of the URL's
        // channel parameter rather than the whole URL.
        activity.selectChannel((GridData) list.getItem(0), true);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamLandPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("harbour-key", player.getStringExtra(StreamLandController.STREAMLAND_CHANNEL));
        shadowOf(activity).clickMenuItem(R.id.action_scan_qr);
        assertEquals(StreamLandQrCodeScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The broadcast tab lists only My camera, and selecting it passes the rtmp URL to the
        // capture activity unchanged.
        activity.findViewById(R.id.btn_streamland_broadcasts).performClick();
        list = activity.getCurrentList();
        assertEquals(1, list.getCount());
        assertEquals("My camera", ((GridData) list.getItem(0)).name);
        activity.selectChannel((GridData) list.getItem(0), true);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamLandCaptureActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("rtmp://127.0.0.1/live/cam", capture.getStringExtra(StreamLandController.STREAMLAND_CHANNEL));
        // Torn down here, since no @After runs for this class.
        controller.pause().stop().destroy();
    }

    @Test
    public void playerPlaysADirectChannelAndShowsTheState() throws Exception {
        // The ServerSocket listens on a free loopback port with a backlog of 1, giving the
        // player's rtmp URL a port that accepts connections; it is closed after the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        try (ServerSocket rtmp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ActivityController<StreamLandPlayerActivity> c = Robolectric.buildActivity(StreamLandPlayerActivity.class,
                    channelIntent(StreamLandPlayerActivity.class, "rtmp://127.0.0.1:" + rtmp.getLocalPort() + "/live/a")).setup();
            TextView state = (TextView) c.get().findViewById(R.id.streamland_state);
            // Waits until the state label reads PLP_PLAY_SUCCESSFUL.
            waitFor(() -> state.getText().toString().equals("PLP_PLAY_SUCCESSFUL"));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void broadcasterChecksItsChannel() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The key is Base64 without line wraps around a JSON text; the capture activity shows the
        // decoded JSON as its channel and reports Started.
        String key = Base64.encodeToString("{\"token\":\"t1\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        ActivityController<StreamLandCaptureActivity> c = startCapture(key);
        assertEquals("{\"token\":\"t1\"}", text(c.get(), R.id.streamland_channel));
        assertEquals("Started", text(c.get(), R.id.streamland_state));
        c.pause().stop().destroy();

        // A text that is not a valid key gives INVALID_CHANNEL_KEY and leaves the capture view
        // Closed.
        c = startCapture("not a key!");
        assertEquals("INVALID_CHANNEL_KEY", text(c.get(), R.id.streamland_state));
        assertEquals(MediaCapture.CaptureState.Closed, ((MediaCapture) c.get().findViewById(R.id.streamland_capture)).getState());
        c.pause().stop().destroy();
        // Once destroyed, the activity no longer appears as getSelf().
        assertEquals(null, StreamLandCaptureActivity.getSelf());
    }

    @Test
    public void broadcasterShowsItsQrCodeAndFollowsTheNetwork() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A plain rtmp URL is also accepted and the capture starts.
        String channel = "rtmp://127.0.0.1/live/cam-7";
        ActivityController<StreamLandCaptureActivity> c = startCapture(channel);
        StreamLandCaptureActivity activity = c.get();
        assertEquals("Started", text(activity, R.id.streamland_state));

        // the channel's text first, then its QR code
        ImageView qr = (ImageView) activity.findViewById(R.id.streamland_qrcode);
        // Polls until the QR image decodes back to the channel; decode() returns null until it can
        // be read.
        waitFor(() -> channel.equals(decode(((BitmapDrawable) qr.getDrawable()).getBitmap())));

        // Each network() call drains the looper, so the state can be checked right after it:
        // Stopped when the network goes down, Started when it returns.
        network(false);
        assertEquals("Stopped", text(activity, R.id.streamland_state));
        network(true);
        assertEquals("Started", text(activity, R.id.streamland_state));
        c.pause().stop().destroy();
    }

    @Test
    public void scannerOpensThePlayerWithTheChannelOfAQrCodeInAPreviewFrame() throws Exception {
        // Registers back camera 0 in ShadowCamera so the scanner has a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ActivityController<StreamLandQrCodeScannerActivity> c = Robolectric.buildActivity(StreamLandQrCodeScannerActivity.class).setup();
        StreamLandQrCodeScannerActivity activity = c.get();
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.sfvCamera)).getHolder();
        // The fake holder's callbacks get surfaceCreated() by hand; a copy of the list is iterated
        // in case a callback changes it.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf((SurfaceView) activity.findViewById(R.id.sfvCamera)).getFakeSurfaceHolder().getCallbacks()))
            cb.surfaceCreated(holder);
        // The opened camera is read by reflection from the holder callback's mCamera field.
        Camera camera = (Camera) field(field(activity, "surfaceHolderCallback"), "mCamera");
        // the timer maps the frame's crop from the laid-out centre view and asks for focus
        waitFor(() -> activity.dstWidth > 0 && shadowOf(camera).hasRequestedAutoFocus());
        // Reports focus success back to the scanner.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        // an NV21 frame of the camera's preview size, white, with the QR code in the crop (mapped
        // from the scanner's 480x320 space), mirrored as the camera gives it
        String text = "https://portal.example/watch?channel=abc";
        // The frame must match the camera's preview size.
        Camera.Size preview = camera.getParameters().getPreviewSize();
        int w = preview.width, h = preview.height;
        // Multiplying before dividing keeps precision: if height were 320 and h 480, a dstTop of
        // 80 maps to 80*480/320 = 120.
        int top = activity.dstTop * h / StreamLandQrCodeScannerActivity.height;
        // right is the crop's right edge in preview pixels, left and width scaled separately, each
        // rounded down.
        int right = activity.dstLeft * w / StreamLandQrCodeScannerActivity.width + activity.dstWidth * w / StreamLandQrCodeScannerActivity.width;
        // The QR image's side is the smaller crop dimension in scanner units, unscaled, so that it
        // fits inside the crop.
        int size = Math.min(activity.dstWidth, activity.dstHeight);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // An NV21 frame holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; with
        // every byte set to 255 the luma plane is white.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Each dark module is written to luma row top+y at column right-1-x, so the code is
        // mirrored horizontally and its right edge sits on the crop's right edge.
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y))
                    frame[(top + y) * w + right - 1 - x] = 0;
        // A blank white frame is sent first: no code is found, so no channel is taken and scanning
        // goes on.
        byte[] blank = new byte[frame.length];
        Arrays.fill(blank, (byte) 255);
        shadowOf(camera).invokePreviewCallback(blank); // nothing found: no channel, scanning goes on
        shadowOf(camera).invokePreviewCallback(frame);
        // The frame with the code makes the scanner start the player with channel abc and finish;
        // exactly one activity is started.
        waitFor(activity::isFinishing);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamLandPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("abc", player.getStringExtra(StreamLandController.STREAMLAND_CHANNEL));
        assertNull(shadowOf(activity).getNextStartedActivity());
        c.pause().stop().destroy();
    }

    /**
     * Copies the bitmap's ARGB pixels into ZXing's luminance source and returns the decoded text,
     * or null on any failure, so callers can poll until the image becomes readable.
     */
    private static String decode(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void refreshClosesItsCursor() {
        // One playback channel is stored so that Refresh() has a row to load; the CloseGuard check
        // is the same one MainActivityTest uses.
        StreamLandController.getInstance().changeTabChannels(StreamLandTab.PLAY_CHANNELS);
        new ChannelListDatabaseHelper(RuntimeEnvironment.getApplication()).addChannel(StreamLandController.DB_TAG_PLAYBACK, channel("Harbour", "rtsp://127.0.0.1/a"));
        StreamLandList list = newList(new ArrayList<>());
        list.Refresh();
        // The reset comes after the first Refresh(), so only the second one is checked for
        // unclosed resources.
        ShadowCloseGuard.reset();
        list.Refresh();
        assertEquals(1, list.getCount());
        assertEquals(new ArrayList<Throwable>(), ShadowCloseGuard.getErrors());
    }

    /**
     * The list is hosted by a plain Activity built by Robolectric, with completed::add as its
     * completion callback and a new GridView.
     */
    private StreamLandList newList(List<Boolean> completed) {
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        return new StreamLandList(owner, completed::add, new GridView(owner));
    }

    /**
     * Finds an item by exact name with a linear search, failing the test if it is absent.
     */
    private static GridData item(StreamLandList list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (((GridData) list.getItem(i)).name.equals(name))
                return (GridData) list.getItem(i);
        throw new AssertionError("no " + name);
    }

    private static ChannelInfo channel(String name, String url) {
        ChannelInfo info = new ChannelInfo();
        info.setName(name);
        info.setUrl(url);
        return info;
    }

    private static Intent channelIntent(Class<?> activity, String channel) {
        // The channel travels in the STREAMLAND_CHANNEL extra, the same one the main activity's
        // tabs send.
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra(StreamLandController.STREAMLAND_CHANNEL, channel);
    }

    /**
     * Builds and runs the capture activity for a channel and checks that getSelf() returns this
     * very instance.
     */
    private static ActivityController<StreamLandCaptureActivity> startCapture(String channel) {
        ActivityController<StreamLandCaptureActivity> c = Robolectric.buildActivity(StreamLandCaptureActivity.class,
                channelIntent(StreamLandCaptureActivity.class, channel)).setup();
        assertEquals(c.get(), StreamLandCaptureActivity.getSelf());
        return c;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The system's connectivity broadcast after the network went down or came back. */
    private static void network(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        // Replaces the shadow ConnectivityManager's active network with a Wi-Fi network, connected
        // or disconnected, then sends the broadcast and drains the looper so receivers have
        // reacted before this returns.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private field declared on the object's own class, as in MainActivityTest.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Polls up to 1000 times, each round sleeping 10 ms and draining the looper, then asserts the
     * condition once more, so a timeout fails the test.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
