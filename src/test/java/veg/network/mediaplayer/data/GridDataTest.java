/*
 * Checks two parts of GridData. The first is how parseAdditionalInfo turns a stream-info XML into
 * frame rate, pixel count, audio-only flag and an ordered list of display pairs. The second is how
 * GridDataComparator orders a folder and three files for each sort order from 0 to 5.
 */
package veg.network.mediaplayer.data;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridDataTest {

    // the sample in GridData's comment
    private static final String INFO = "<StreamInfo><name value=\"1495302071.mkv\" />"
            + "<duration value=\"5680511000\" /><bitrate value=\"2317849\" /><VideoStreams><VideoStream>"
            + "<title value=\"\" /><format value=\"MJPEG\" />"
            + "<fps value=\"15.00\" /><width value=\"640\" /><height value=\"360\" /></VideoStream></VideoStreams>"
            + "<AudioStreams /><SubtitleStreams /></StreamInfo>";

    private static GridData item(String name, long id) {
        // The name is also used to build the second argument, a path under /sd/, and the id is
        // passed through unchanged.
        return new GridData(name, "/sd/" + name, "", "", id, 0, "", -1);
    }

    @Test
    public void streamInfoGivesResolutionFpsAndDuration() {
        GridData g = item("1495302071.mkv", 1);
        g.parseAdditionalInfo(INFO);
        assertEquals("15.00", g.fileFPS);
        // fileResolution holds the pixel count, 640 × 360 = 230400, while the display pair below
        // shows "640x360".
        assertEquals(640 * 360, g.fileResolution);
        assertEquals("duration", g.getAdditionalInfo(0).first);
        // 5680511000 µs is 5680.511 s, which is 94 min 40 s once the fraction is dropped, shown as
        // "01:34:40".
        assertEquals("01:34:40", g.getAdditionalInfo(0).second); // microseconds
        assertEquals("640x360", g.getAdditionalInfo(1).second);
        // The frame rate is stored in fileFPS but is not a display pair, so only duration and
        // resolution are counted.
        assertEquals(2, g.getAdditionalInfoSize());
        assertFalse(g.is_audio_only);

        GridData a = item("a.bin", 2);
        a.parseAdditionalInfo("<StreamInfo><VideoStreams /><AudioStreams><AudioStream><channels value=\"2\" />"
                + "</AudioStream></AudioStreams></StreamInfo>");
        // An empty VideoStreams element together with one audio stream makes the item audio-only,
        // and its content type Audio.
        assertTrue(a.is_audio_only);
        assertEquals(GridData.ContentType.Audio, a.getContentType());
    }

    @Test
    public void comparatorPutsFoldersFirstThenSortsByTheOrderItNames() {
        GridData dir = item("zdir", 9);
        // The folder has the name "zdir" and the highest id, 9, which would put it last by either,
        // yet every expected string lists it first.
        dir.isDirectory = true;
        GridData a = item("a", 3), b = item("b", 1), c = item("c", 2);
        // Each field ranks a, b and c differently: size b > a = c, modified a > b > c, playback b
        // > c > a, resolution c > a = b, and id b < c < a. The ties in size and resolution test
        // how equal values are ordered.
        a.fileSize = 10; b.fileSize = 30; c.fileSize = 10;
        a.lastModified = 3; b.lastModified = 2; c.lastModified = 1;
        a.lastTimePlayback = 1; b.lastTimePlayback = 3; c.lastTimePlayback = 2;
        a.fileResolution = 640 * 360; b.fileResolution = 640 * 360; c.fileResolution = 1280 * 720;
        List<GridData> list = new ArrayList<>(Arrays.asList(c, a, dir, b));
        String[] expected = {"zdir b c a", "zdir a b c", "zdir b a c", "zdir a b c", "zdir b c a", "zdir c a b"};
        for (int order = 0; order <= 5; order++) {
            // The same list is sorted again for each order, so every result must come out right
            // whatever order the previous sort left it in.
            Collections.sort(list, new GridData.GridDataComparator(order));
            StringBuilder got = new StringBuilder();
            for (GridData g : list)
                got.append(got.length() > 0 ? " " : "").append(g.name);
            assertEquals("order " + order, expected[order], got.toString());
        }
    }
}
