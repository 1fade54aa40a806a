package veg.network.mediaplayer.database;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veg.network.mediaplayer.data.VendorURLTemplate;

@RunWith(RobolectricTestRunner.class)
public class VendorsTest {

    @Test
    public void copiedVendorsGiveSortedListsAndFilledUrls() {
        Context context = RuntimeEnvironment.getApplication();
        VendorsHelpers.copyDatabase(context);
        VendorsOpenHelper vendors = new VendorsOpenHelper(context);

        assertEquals(Arrays.asList("Generic HTTP", "Generic RTMP", "Generic RTSP"), vendors.getVendorsList());
        assertEquals(Arrays.asList("Channel", "Login in URL", "Main stream"), vendors.getModelsByVendorList("Generic RTSP"));
        assertTrue(vendors.getModelsByVendorList(null).isEmpty());

        VendorURLTemplate t = vendors.getURLTemplate("Generic RTSP", "Main stream");
        assertEquals("rtsp://u:p@127.0.0.1:554/stream1", t.generateUrl("127.0.0.1", 0, "u", "p"));
        assertEquals("rtsp://127.0.0.1:8554/stream1", t.generateUrl("127.0.0.1", 8554, "u", " "));
        t = vendors.getURLTemplate("Generic RTSP", "Login in URL");
        assertEquals("rtsp://127.0.0.1:554/live?user=u&password=p", t.generateUrl("127.0.0.1", 0, "u", "p"));
        t = vendors.getURLTemplate("Generic HTTP", "MJPEG");
        assertEquals("http://127.0.0.1:80/video.mjpg?resolution=720x480", t.generateUrl("127.0.0.1", 0, "", ""));
        t = vendors.getURLTemplate("Generic RTMP", "Live");
        assertEquals("AAC", t.audioModel());
        assertEquals("Unknown", vendors.getURLTemplate("Nobody", "None").vendor());
        vendors.close();
    }
}
