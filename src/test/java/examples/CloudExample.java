/*
 * Runs a camera and a viewer against CloudStubServer in one process. The server holds camera 5
 * with one recording and issues an access code, and CloudConnection and CloudStream both connect
 * with that same code. The camera side is driven by server calls that send a command and wait for
 * the reply; the viewer seeks into the recording and is polled until it plays. Idling the main
 * looper lets callbacks posted to the main thread run before any state is read.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cloud.sdk.CloudConnection;
import com.cloud.sdk.CloudSdk;
import com.cloud.sdk.CloudStream;
import com.cloud.sdk.core.StreamView;
import com.cloud.stub.CloudStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A camera connects to the cloud (the loopback replacement in stubs/), answers its hello and a
 * status request; then a viewer opens the camera's stream, plays it from a record and prints its
 * state.
 * Run: mvn -q test -Dtest=CloudExample
 */
@RunWith(RobolectricTestRunner.class)
public class CloudExample {

    @Test
    public void cameraAndViewer() throws Exception {
        CloudStubServer cloud = new CloudStubServer("example-token");
        cloud.start();
        long now = System.currentTimeMillis();
        cloud.addCamera(5, "Porch");
        // One record from an hour ago to 50 minutes ago, 600000 ms long; the viewer later seeks to
        // its start.
        cloud.addRecord(5, now - 3600_000, now - 3000_000);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudSdk.setContext(activity);
        // The access code for camera 5, used by both the camera and the viewer.
        String code = cloud.accessToken("example-token", 5);

        CloudConnection camera = new CloudConnection(err -> System.out.println("camera error " + err));
        camera.connect(code);
        camera.start();
        // Waits, with a limit of 20000, for the camera's first answer, the one to hello.
        System.out.println("camera answered: " + cloud.reply(20000));
        cloud.command(5, new JSONObject().put("cmd", "get_cam_status").put("cam_id", 5), 20000);
        System.out.println("camera answered: " + cloud.reply(20000));
        // Runs what the connection posted to the main looper, so the name, session and error read
        // below are current.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("camera " + camera.getCameraName() + ", session " + camera.getStreamId()
                + ", error " + camera.getErrorCode());

        CloudStream viewer = new CloudStream(null, new StreamView(activity),
                status -> System.out.println("viewer status " + status));
        viewer.connect(code);
        viewer.seek(now - 3600_000);
        viewer.playQueued();
        // Polls every 20 ms, up to 1000 times (about 20 s), until playback starts.
        for (int i = 0; i < 1000 && !viewer.isPlaying(); i++) Thread.sleep(20);
        System.out.println("viewer " + viewer.getUrl() + ": playing " + viewer.isPlaying() + " at "
                + viewer.getCurrentTime() + ", records " + viewer.listRecords(true)
                + ", recording " + viewer.isRecording() + ", error " + viewer.getErrorCode());

        camera.stop();
        // Lets main-thread work posted by stop run before the server shuts down.
        shadowOf(Looper.getMainLooper()).idle();
        cloud.stop();
    }
}
