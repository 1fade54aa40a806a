/*
 * Plays a camera's records from a CloudStubServer through CloudStream. Play and seek calls made
 * while the server holds back the connect are kept and then run once it is released. The test also
 * checks the time span, the record list and a snapshot, and checks that debug mode writes log
 * lines under the CloudSDK tag.
 */
package com.cloud.sdk;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.cloud.sdk.core.StreamView;
import com.cloud.stub.CloudStubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CloudStreamTest {

    private CloudStubServer cloud;
    private CloudStream stream;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStubServer("secret");
        cloud.start();
        cloud.addCamera(3, "Garden");
        // Two records, 1000 to 4000 and 6000 to 9000, with a gap between them.
        cloud.addRecord(3, 1000, 4000);
        cloud.addRecord(3, 6000, 9000);
        stream = new CloudStream(null, new StreamView(RuntimeEnvironment.getApplication()), null);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
    }

    @Test
    public void commandsQueuedBeforeConnectAreReplayed() throws Exception {
        // Before any connect, the error code is -5051.
        assertEquals(-5051, stream.getErrorCode());
        assertEquals(-22, stream.connect("abcde"));
        // The stub holds back its replies, so playQueued and seek happen before the connect is
        // done and must be queued.
        cloud.hold();
        assertEquals(0, stream.connect(cloud.accessToken("secret", 3)));
        stream.playQueued();
        stream.seek(5000);
        assertFalse(stream.isPlaying());
        cloud.release();
        // Waits about 20 s for the connect to finish, then about 2 s for the queued seek to reach
        // 5000.
        for (int i = 0; i < 1000 && stream.getErrorCode() != 0; i++) Thread.sleep(20);
        for (int i = 0; i < 100 && stream.getCurrentTime() != 5000; i++) Thread.sleep(20);
        assertTrue(stream.isPlaying());
        assertEquals(5000, stream.getCurrentTime());
        // 8000 is 9000 minus 1000: the time from the start of the first record to the end of the
        // last.
        assertEquals(8000, stream.getDuration());
        // getUrl returns the camera name, not an address.
        assertEquals("Garden", stream.getUrl());
        assertNotNull(stream.getToken());

        // listRecords(false) gives the start time of each record.
        assertEquals(Arrays.asList(1000L, 6000L), stream.listRecords(false));
        // A window from 3500 to 7000 overlaps the first record (1000 to 4000), which is cut to
        // 3500 to 4000.
        assertEquals(3500, stream.getRecord(3500, 7000).start);
        assertEquals(4000, stream.getRecord(3500, 7000).end);

        // The snapshot has the size that was asked for.
        Bitmap shot = stream.snapshot(320, 240);
        assertEquals(320, shot.getWidth());
        assertEquals(240, shot.getHeight());
    }

    @Test
    public void debugLogsTheVersions() {
        CloudSdk.setDebug(true);
        CloudSdk.setDebug(false);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CloudSDK");
        // Turning debug on writes three lines under the tag, and turning it off writes none.
        assertEquals(3, logs.size());
        assertEquals("CLOUDSDK_LIB_VERSION=2.0.50_20180618", logs.get(0).msg);
        assertTrue(logs.get(1).msg.startsWith("veg.mediacapture.sdk.MediaCapture.getLibVersion()="));
        assertTrue(logs.get(2).msg.startsWith("veg.mediaplayer.sdk.MediaPlayer.getVersion()="));
    }
}
