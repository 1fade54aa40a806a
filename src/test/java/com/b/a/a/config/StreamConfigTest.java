/*
 * Runs StreamConfig through JSON and back. Keys that are missing take their defaults, an entry
 * that is not an object ends the parsing of its list, and a second config with the same name is
 * not added.
 */
package com.b.a.a.config;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamConfigTest {

    @Test
    public void jsonInAndOutKeepsDefaultsForMissingKeys() throws Exception {
        JSONObject in = new JSONObject("{\"video\":[{\"vert\":720,\"horz\":1280,\"stream\":\"Main\",\"format\":\"H.264\",\"fps\":25}],"
                + "\"audio\":[{\"stream\":\"A1\",\"brt\":64,\"format\":\"AAC\"}]}");
        // The input has no gop, vbr or srt, so the values asserted for those keys are the defaults
        // that toJson writes.
        JSONObject out = new StreamConfig(in).toJson();
        JSONObject v = out.getJSONArray("video").getJSONObject(0);
        assertEquals(720, v.getInt("vert"));
        assertEquals(1280, v.getInt("horz"));
        assertEquals("Main", v.getString("stream"));
        assertEquals(25.0, v.getDouble("fps"), 0);
        assertEquals(60, v.getInt("gop"));
        assertTrue(v.getBoolean("vbr"));
        JSONObject a = out.getJSONArray("audio").getJSONObject(0);
        assertEquals(64, a.getInt("brt"));
        assertEquals("AAC", a.getString("format"));
        assertEquals(44.1, a.getDouble("srt"), 1e-9);
    }

    @Test
    public void badEntryDropsItAndTheRest() throws Exception {
        // The second entry is a string, not an object.
        JSONObject in = new JSONObject().put("video", new JSONArray()
                .put(new JSONObject().put("stream", "v1"))
                .put("not an object")
                .put(new JSONObject().put("stream", "v3")));
        JSONArray videos = new StreamConfig(in).toJson().getJSONArray("video");
        // Only v1 is left: parsing stops at the bad entry, so v3 is dropped even though it is a
        // valid object.
        assertEquals(1, videos.length());
        assertEquals("v1", videos.getJSONObject(0).getString("stream"));
    }

    @Test
    public void addVideoSkipsSameName() {
        StreamConfig c = new StreamConfig();
        // Two default VideoConfig objects have the same name, so the second is skipped; the same
        // happens with the two AudioConfig objects.
        c.addVideo(new VideoConfig());
        c.addVideo(new VideoConfig());
        AudioConfig a = new AudioConfig();
        c.addAudio(a);
        c.addAudio(new AudioConfig());
        assertEquals(1, c.toJson().optJSONArray("video").length());
        assertEquals(1, c.toJson().optJSONArray("audio").length());
    }
}
