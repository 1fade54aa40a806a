/*
 * Checks how CommandDispatcher answers JSON commands for a camera whose id is 42. setUp wires the
 * dispatcher to a Link that parses each text it is sent back into JSON in the sent list and counts
 * close calls. feed hands one message to handle, demands exactly one new reply and returns it.
 * Replies are checked for a refid that echoes the request's msgid, an orig_cmd that echoes its
 * cmd, and a status, alongside the camera fields each command changes.
 */
package com.cloud.sdk.core;

import static org.junit.Assert.*;

import com.app.core.device.event.MemoryCardReporter;
import com.camera.sdk.client.Camera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandDispatcherTest {

    /**
     * Every reply the dispatcher sends, parsed, in send order; feed finds the new reply by the
     * list's size before the call.
     */
    private final List<JSONObject> sent = new ArrayList<>();
    /**
     * Counts Link.close calls; hello is expected to raise it to one.
     */
    private int closed;
    private Camera camera;
    private CommandDispatcher dispatcher;

    @Before
    public void setUp() {
        camera = new Camera();
        camera.setId(42);
        dispatcher = new CommandDispatcher(camera, new CommandDispatcher.Link() {
            public void send(String text) {
                try {
                    // Turns a reply that isn't valid JSON into a test failure instead of letting
                    // it pass unparsed.
                    sent.add(new JSONObject(text));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            public void close() {
                closed++;
            }
        });
    }

    private JSONObject feed(String text) throws Exception {
        int before = sent.size();
        dispatcher.handle(new JSONObject(text));
        // Each handled message must produce exactly one reply; zero or two replies fail here,
        // before any field is checked.
        assertEquals(before + 1, sent.size());
        return sent.get(before);
    }

    private static void assertResult(JSONObject r, int refid, String cmd, String status) throws Exception {
        assertEquals("result", r.getString("cmd"));
        // refid must equal the request's msgid, which is how a reply is tied to its request.
        assertEquals(refid, r.getInt("refid"));
        assertEquals(cmd, r.getString("orig_cmd"));
        assertEquals(status, r.getString("status"));
    }

    @Test
    public void helloConfiguresAnswersOkAndDisconnects() throws Exception {
        JSONObject r = feed("{\"cmd\":\"hello\",\"msgid\":1,\"sid\":\"s1\",\"upload_url\":\"http://up\",\"media_server\":\"rtmp://ms\"}");
        assertResult(r, 1, "hello", "OK");
        assertEquals("s1", camera.getSid());
        assertEquals("http://up", camera.getUploadUrl());
        assertEquals("rtmp://ms", camera.getMediaServer());
        assertEquals("on", camera.getStatusLed());
        // Besides answering, hello closes the link once.
        assertEquals(1, closed);
    }

    @Test
    public void statusAndAudioConfAnswerTheirMessages() throws Exception {
        JSONObject s = feed("{\"cmd\":\"get_cam_status\",\"msgid\":2,\"cam_id\":42}");
        assertEquals("cam_status", s.getString("cmd"));
        assertEquals(2, s.getInt("refid"));
        assertEquals(42, s.getLong("cam_id"));
        // A fresh camera from setUp reports not streaming and its status LED off; in the hello
        // test, hello is what switches it on.
        assertFalse(s.getBoolean("streaming"));
        assertEquals("off", s.getString("status_led"));

        JSONObject a = feed("{\"cmd\":\"get_cam_audio_conf\",\"msgid\":3,\"cam_id\":42}");
        assertEquals("cam_audio_conf", a.getString("cmd"));
        assertFalse(a.getJSONObject("caps").getBoolean("mic"));
    }

    @Test
    public void streamConfigReplacedOnlyForThisCamera() throws Exception {
        String video = "\"video\":[{\"stream\":\"Main\",\"vert\":720}]";
        // cam_id 9 is not this camera's 42, so the reply is ERROR and the camera's stream config
        // keeps its empty video list.
        assertResult(feed("{\"cmd\":\"set_stream_config\",\"msgid\":4,\"cam_id\":9," + video + "}"),
                4, "set_stream_config", "ERROR");
        assertEquals(0, camera.getStreamConfig().toJson().getJSONArray("video").length());

        // With the matching id, the video list is replaced by the one sent.
        assertResult(feed("{\"cmd\":\"set_stream_config\",\"msgid\":5,\"cam_id\":42," + video + "}"),
                5, "set_stream_config", "OK");
        assertEquals("Main", camera.getStreamConfig().toJson().getJSONArray("video").getJSONObject(0).getString("stream"));
    }

    @Test
    public void streamStartAndStopSetTheFlag() throws Exception {
        assertResult(feed("{\"cmd\":\"stream_start\",\"msgid\":6,\"cam_id\":42,\"reason\":\"live\"}"), 6, "stream_start", "OK");
        assertTrue(camera.isStreaming());
        assertResult(feed("{\"cmd\":\"stream_stop\",\"msgid\":7,\"cam_id\":42,\"reason\":\"live\"}"), 7, "stream_stop", "OK");
        assertFalse(camera.isStreaming());
    }

    @Test
    public void unknownCommandIsNotSupported() throws Exception {
        // An unrecognised cmd still gets a result reply that echoes the cmd, with the status
        // NOT_SUPPORTED.
        assertResult(feed("{\"cmd\":\"reboot_now\",\"msgid\":8}"), 8, "reboot_now", "NOT_SUPPORTED");
    }

    @Test
    public void memoryCardEventCarriesCameraId() throws Exception {
        // The reporter gets its camera id through the dispatcher, so the event carries the 42 set
        // in setUp.
        JSONObject e = new MemoryCardReporter(dispatcher).toJson();
        assertEquals("cam_event", e.getString("cmd"));
        assertEquals(42, e.getLong("cam_id"));
    }
}
