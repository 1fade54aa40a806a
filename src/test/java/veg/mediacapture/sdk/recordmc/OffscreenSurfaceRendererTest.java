/*
 * Checks OffscreenSurfaceRenderer's encoder lifecycle by reading its private fields through
 * reflection. The constructor reports its camera SurfaceTexture through the callback. Each
 * startRecord starts the main and second video encoders and the audio encoder, FrameAvailable
 * feeds both video encoders, ApplyBitrate with true changes only the second, and stopRecord shuts
 * them all down. Two rounds on one renderer show it can start again after stopping, and Close
 * finally releases the surface; work that ends on other threads is awaited by polling.
 */
package veg.mediacapture.sdk.recordmc;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class OffscreenSurfaceRendererTest {

    /**
     * Set from the callback; the test needs it to be set by the time the renderer's constructor
     * returns.
     */
    SurfaceTexture camera;

    final InternalDataCallback callback = new InternalDataCallback() {
        public void OnCameraSurfaceReady(SurfaceTexture surface) { camera = surface; }
        public void OnMediaFrameVideo(VideoFrame frame) {}
        public void OnMediaFrameAudio(AudioPacket packet) {}
        public void OnUpdateDuration(long duration_ms, boolean is_final) {}
        public void OnCameraDied() {}
    };

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times at 10 ms (about 3 s), then fails with the given message if the
        // condition is still false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(what, done.getAsBoolean());
    }

    /** Two recordings on one renderer: main and second encoders, then audio; frames; a bitrate change; close. */
    @Test
    public void recordsTwiceThenCloses() throws Exception {
        MediaCaptureConfig config = new MediaCaptureConfig();
        // With this flag the renderer has a second encoder; no trans encoder is created.
        config.setUseSec(true);
        config.setCaptureAudio(true);
        OffscreenSurfaceRenderer renderer = new OffscreenSurfaceRenderer(RuntimeEnvironment.getApplication(), config, callback, null);
        assertNotNull(camera);
        assertSame(camera, renderer.getSurfaceTexture());
        TextureMovieEncoder main = field(renderer, "mVideoEncoderMain"), sec = field(renderer, "mVideoEncoderSec");
        AudioEncoderCore audio = field(renderer, "mAudioEncoder");
        assertNull(field(renderer, "mVideoEncoderTrans"));

        for (int round = 0; round < 2; round++) {
            renderer.startRecord();
            await("audio started", () -> audio.mStarted);
            assertNotNull(main.mVideoEncoder);
            assertNotNull(sec.mVideoEncoder);
            // The single audio encoder has two muxers while both video encoders record.
            assertEquals(2, audio.mMuxers.size());
            assertEquals(1000000, main.mBitRate);
            assertEquals(320, sec.mVideoEncoder.mConfig.mWidth);
            assertTrue(sec.mVideoEncoder.mConfig.mIsSec);
            // Asserted again in the second round, after ApplyBitrate had set 800000, so each start
            // brings back 300000.
            assertEquals(300000, sec.mBitRate);

            for (int i = 0; i < 3; i++) renderer.FrameAvailable();
            // Three calls give three frames per encoder in both rounds, so the count starts over
            // on each startRecord.
            assertEquals(3, main.mFrames);
            assertEquals(3, sec.mFrames);
            // true selects the second encoder; the main one keeps its rate.
            renderer.ApplyBitrate(800000, true);
            assertEquals(800000, sec.mBitRate);
            assertEquals(1000000, main.mBitRate);

            renderer.stopRecord();
            await("stopped", () -> main.mVideoEncoder == null && sec.mVideoEncoder == null && !audio.mStarted);
            // Must read 0 after stop, before the next round starts.
            assertEquals(0, (int) field(renderer, "mStartedEncoders"));
        }
        renderer.Close();
        // Release may finish after Close returns, so the test polls until the getter returns null.
        await("surface released", () -> renderer.getSurfaceTexture() == null);
    }
}
