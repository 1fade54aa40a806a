/*
 * Runs an H263Stream under Robolectric's Camera and MediaRecorder shadows through its whole life:
 * session description, camera preview, recorder setup, streaming and release. A second test covers
 * frame rate, flash and zoom settings. Bytes written to the recorder's output descriptor are read
 * back by the stream and arrive as VideoFrames at the callback. The test thread polls for those
 * frames.
 */
package veg.mediacapture.sdk.streaming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.video.H263Stream;
import veg.mediacapture.sdk.streaming.video.VideoQuality;

@RunWith(RobolectricTestRunner.class)
public class H263StreamTest {

    /**
     * Subclass that only widens access to the protected mCamera, so assertions can reach the
     * camera the stream opened.
     */
    static class Probe extends H263Stream {
        Probe(Context context) throws IOException { super(context); }
        Camera camera() { return mCamera; }
    }

    /**
     * A copy-on-write list, since frames are added from the stream's reader thread while the test
     * thread polls its size.
     */
    final List<VideoFrame> frames = new CopyOnWriteArrayList<>();

    final InternalDataCallback callback = new InternalDataCallback() {
        public void OnCameraSurfaceReady(SurfaceTexture surface) {}
        public void OnMediaFrameVideo(VideoFrame frame) { frames.add(frame); }
        public void OnMediaFrameAudio(AudioPacket packet) {}
        public void OnUpdateDuration(long duration_ms, boolean is_final) {}
        public void OnCameraDied() {}
    };

    /**
     * Builds a picture with a picture start code in bytes 0 to 2, temporal reference tr shifted
     * into byte 3 (valid only for tr below 64), and a QCIF intra type in byte 4. Every filler byte
     * is i | 1, which is odd and so never zero. This keeps a start code from appearing inside the
     * body.
     */
    static byte[] picture(int tr, int size) {
        byte[] p = new byte[size];
        p[2] = (byte) 0x80;
        p[3] = (byte) (tr << 2 | 2);
        p[4] = 0x08;
        for (int i = 5; i < size; i++) p[i] = (byte) (i | 1);
        return p;
    }

    @Test
    public void cameraStreamDescribesPreviewsRecordsAndReleases() throws Exception {
        // Registers camera 0 in the shadow as a back camera with orientation 90, before the stream
        // is built.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        SessionBuilder.getInstance().setConfig(new MediaCaptureConfig());

        Probe stream = new Probe(RuntimeEnvironment.getApplication());
        stream.setDestinationPorts(5006);
        // The destination port goes into the m= line, and payload type 96 is mapped to H263-1998
        // with a 90000 Hz clock.
        assertEquals("m=video 5006 RTP/AVP 96\r\na=rtpmap:96 H263-1998/90000\r\n", stream.generateSessionDescription());
        stream.stop(); // safe before any start

        // Preview starts before prepare, and the same Camera object is then expected inside the
        // recorder.
        stream.prepare_preview();
        Camera camera = stream.camera();
        assertTrue(shadowOf(camera).isPreviewing());

        stream.prepare("x");
        ShadowMediaRecorder recorder = shadowOf(stream.mMediaRecorder);
        // With nothing else set, the recorder takes the previewing camera, the H.263 encoder, 30
        // fps and the default quality's resolution.
        assertSame(camera, recorder.getCamera());
        assertEquals(MediaRecorder.VideoEncoder.H263, recorder.getVideoEncoder());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(VideoQuality.defaultVideoQualiy.resX, recorder.getVideoWidth());
        assertEquals(VideoQuality.defaultVideoQualiy.resY, recorder.getVideoHeight());

        // what the recorder writes reaches the packetizer through the pipe (here a file whose end
        // the reader meets, so it is written first)
        FileOutputStream out = new FileOutputStream(recorder.getOutputFileDescriptor());
        // A file header up to the mdat tag goes first, then three 600-byte pictures with temporal
        // references 0 to 2.
        out.write("\0\0\0\030ftyp3gp4\0\0\0\0\0\0\0\010mdat".getBytes());
        for (int i = 0; i < 3; i++) out.write(picture(i, 600));
        stream.setInternalDataCallback(callback);
        stream.start();
        assertTrue(stream.isStreaming());
        // Polls up to 500 times at 10 ms, about 5 seconds, and stops early once three frames have
        // arrived.
        for (int i = 0; i < 500 && frames.size() < 3; i++) Thread.sleep(10);
        assertEquals(3, frames.size());
        // The third picture ends at the end of the file with no start code after it, yet it still
        // comes through whole at 600 bytes.
        assertEquals(600, frames.get(2).framebuf.remaining());

        // release ends streaming and also releases the shadow camera.
        stream.release();
        assertFalse(stream.isStreaming());
        assertTrue(shadowOf(camera).isReleased());
    }

    /** The frame rate set is recorded, the torch goes on and off again, a camera without zoom stays at 1x. */
    @Test
    public void prepareTakesFramerateAndFlashAndZoomWithoutZoomStaysAtOneX() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        SessionBuilder.getInstance().setConfig(new MediaCaptureConfig());

        Probe stream = new Probe(RuntimeEnvironment.getApplication());
        // Both settings are made before prepare, which applies them to the recorder and the
        // camera.
        stream.setVideoFramerate(15);
        stream.setFlashState(true);
        stream.prepare("x");
        assertEquals(15, shadowOf(stream.mMediaRecorder).getVideoFrameRate());
        Camera camera = stream.camera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // The second prepare reuses the same camera object, and its flash mode turns from torch to
        // off.
        stream.setFlashState(false);
        stream.prepare("x");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // On a camera without zoom support, one step in or out still returns 100, the 1x level.
        assertEquals(100, stream.setZoomIn(1));
        assertEquals(100, stream.setZoomOut(1));
        stream.release();
    }
}
