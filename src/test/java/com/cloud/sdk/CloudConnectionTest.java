/*
 * Connects a CloudConnection to a local CloudStubServer and runs the Robolectric main looper by
 * hand so that posted work and broadcasts are handled. It checks the hello and status replies and
 * a restart after the network drops and comes back. It also checks that bad codes are refused and
 * that a server bye ends the session with the right error code.
 */
package com.cloud.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.b.a.a.type.ConnectionReason;
import com.b.a.a.type.ServerEvent;
import com.cloud.stub.CloudStubServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CloudConnectionTest {

    private CloudStubServer cloud;
    private Activity activity;
    /**
     * Filled by the error callback given to CloudConnection and read with a timeout, since errors
     * arrive on other threads.
     */
    private final LinkedBlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
    private CloudConnection conn;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStubServer("secret");
        cloud.start();
        cloud.addCamera(1, "Front door");
        // The activity gives CloudSdk a context and is used to send the connectivity broadcast.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudSdk.setContext(activity);
        conn = new CloudConnection(errors::add);
    }

    @After
    public void tearDown() throws Exception {
        // The connection is stopped before the server it talks to.
        conn.stop();
        cloud.stop();
    }

    /**
     * Polls up to 1000 times, 20 ms apart (about 20 s). Each round runs the main looper so that
     * posted callbacks happen, then runs it once more before the final assert.
     */
    private void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cond.getAsBoolean());
    }

    private void assertReply(String cmd, String origCmd) throws Exception {
        JSONObject r = cloud.reply(20000);
        assertNotNull(r);
        assertEquals(cmd, r.getString("cmd"));
        assertEquals(origCmd, r.getString("orig_cmd"));
    }

    /**
     * The server sends get_cam_status to camera 1, and the camera must answer with cam_status.
     */
    private void statusAnswered() throws Exception {
        cloud.command(1, new JSONObject().put("cmd", "get_cam_status").put("cam_id", 1), 20000);
        assertReply("cam_status", "get_cam_status");
    }

    /**
     * Sets the active network to a connected Wi-Fi network, or to none, and then sends
     * CONNECTIVITY_ACTION; the looper runs before and after so that receivers see the change.
     */
    private void setNetwork(boolean up) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraAnswersTheCloudAndRestartsWithTheNetwork() throws Exception {
        // connect returns 0 for a code made with the server's own key; the session starts with
        // start.
        assertEquals(0, conn.connect(cloud.accessToken("secret", 1)));
        conn.start();
        JSONObject hello = cloud.reply(20000);
        assertNotNull("no reply to hello; errors " + errors + ", connections " + cloud.connections(), hello);
        assertEquals("hello", hello.getString("orig_cmd"));
        assertEquals("OK", hello.getString("status"));
        statusAnswered();
        assertEquals("Front door", conn.getCameraName());
        assertNotNull(conn.getStreamId());
        // The stub has counted two connections by this point; the restart after the network
        // returns makes it three.
        assertEquals(2, cloud.connections());

        setNetwork(false);
        // Losing the network must stop the core and drop the server-side connection; getting it
        // back must start the core again.
        waitFor(() -> !conn.core.isRunning() && !cloud.isConnected(1));
        setNetwork(true);
        waitFor(() -> conn.core.isRunning());
        statusAnswered();
        assertEquals(3, cloud.connections());

        conn.stop();
        waitFor(() -> !cloud.isConnected(1));
        assertFalse(conn.core.isRunning());
        // The whole cycle, including the restart, reports no error.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void badTokenAndBrokenCodeFail() throws Exception {
        // A code signed with a wrong key is still accepted by connect; the 401 comes later through
        // the error callback.
        assertEquals(0, conn.connect(cloud.accessToken("wrong", 1)));
        assertEquals(Integer.valueOf(401), errors.poll(20, TimeUnit.SECONDS));
        // A code that decodes to JSON without the expected fields, and a string that is not such a
        // code at all, both make connect return -22 at once.
        assertEquals(-22, conn.connect(Base64.encodeToString("{\"camid\":1}".getBytes(), 0)));
        assertEquals(-22, conn.connect("abcde"));
    }

    @Test
    public void serverByeEndsTheSession() throws Exception {
        conn.connect(cloud.accessToken("secret", 1));
        conn.start();
        assertEquals("hello", cloud.reply(20000).getString("orig_cmd"));
        statusAnswered();
        cloud.bye(1, ServerEvent.CONN_CONFLICT);
        int code = ConnectionReason.REASON_CONN_CONFLICT.ordinal();
        // After the bye, the callback and getErrorCode both give the ordinal of
        // REASON_CONN_CONFLICT, and the core has stopped.
        assertEquals(Integer.valueOf(code), errors.poll(20, TimeUnit.SECONDS));
        assertEquals(code, conn.getErrorCode());
        assertFalse(conn.core.isRunning());
    }
}
