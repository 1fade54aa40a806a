/*
 * Drives H264Packetizer end to end from a pipe. The test writes a file header and 31
 * length-prefixed NAL units into a PipedOutputStream, and the packetizer reads them from the
 * paired input stream and hands frames to the callback. The callback feeds each frame to
 * MPEG2TSWriter and to MediaRec. Robolectric's shadow clock is moved by hand, 40 ms per unit, as
 * the units go in. After waiting for the frames, the test stops all three and prints frame,
 * key-frame, file and packet counts.
 */
package examples;

import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.MediaRec;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.rtp.H264Packetizer;
import veg.mediacapture.sdk.streaming.rtp.MPEG2TSWriter;

/**
 * Capture SDK example: packetizes an H.264 stream in MediaRecorder's form (header up to "mdat",
 * then NAL units behind a 4-byte length), writes the frames as an MPEG-2 transport stream, muxes
 * them through MediaRec (FFmpeg binding stand-in) and prints what it wrote.
 * Run: mvn -q test -Dtest=CaptureExample
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    /**
     * Builds one NAL unit as it sits in the stream: a big-endian 4-byte length, then the header
     * byte, then zeros. The length field holds size, so nal(0x65, 4000) returns 4004 bytes, 4000
     * of them body.
     */
    static byte[] nal(int header, int size) {
        ByteBuffer b = ByteBuffer.allocate(4 + size).putInt(size).put((byte) header);
        return b.array();
    }

    @Test
    public void run() throws Exception {
        MPEG2TSWriter ts = new MPEG2TSWriter();
        ts.start();
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        MediaRec rec = new MediaRec();
        rec.setUrl(new File(movies, "example.mp4").getPath());
        rec.start();
        // frames[0] counts every delivered frame and frames[1] the key ones; an array lets the
        // anonymous callback update them.
        int[] frames = new int[2];
        H264Packetizer pk = new H264Packetizer();
        MediaCaptureConfig config = new MediaCaptureConfig();
        config.setUseAVSync(false); // frames are handed on every 100 ms
        pk.setConfigMain(config);
        pk.setConfig(new MP4Config("Z0IAKpY1QPAET8s3AQEBAg==", "aM48gA=="));
        pk.setInternalDataCallback(new InternalDataCallback() {
            public void OnCameraSurfaceReady(SurfaceTexture surface) {}
            public void OnMediaFrameVideo(VideoFrame f) {
                // Copies the frame's remaining bytes into an array, because the TS writer's input
                // takes an array, offset and length; the pts is multiplied by 1000 on the way in.
                byte[] b = new byte[f.framebuf.remaining()];
                f.framebuf.get(b);
                ts.input(b, 0, b.length, f.pts * 1000);
                // Frames flagged 4 go to MediaRec as the video header; all other frames go in as
                // frames.
                if (f.flags == 4) rec.putHeaderVideo(f.framebuf); else rec.putVideo(f);
                frames[0]++;
                if (f.is_key) frames[1]++;
            }
            public void OnMediaFrameAudio(AudioPacket packet) {}
            public void OnUpdateDuration(long duration_ms, boolean is_final) {}
            public void OnCameraDied() {}
        });
        // The pipe buffers 65536 bytes, so a write blocks only while that much is unread; the
        // largest unit here is 4004 bytes.
        PipedInputStream in = new PipedInputStream(1 << 16);
        PipedOutputStream out = new PipedOutputStream(in);
        pk.setInputStream(in);
        pk.start(SystemClock.elapsedRealtime());
        // As in MediaRecorder output, the input starts with a header that ends at mdat, ahead of
        // the length-prefixed units.
        out.write("\0\0\0\030ftyp3gp4\0\0\0\0\0\0\0\010mdat".getBytes());
        // Units 0, 15 and 30 get header 0x65 and 4000 bytes; the other 28 get 0x41 and 600 bytes.
        int nals = 31;
        for (int i = 0; i < nals; i++) {
            if (i == nals - 1) ShadowSystemClock.advanceBy(Duration.ofMillis(200)); // the last one flushes all
            out.write(nal(i % 15 == 0 ? 0x65 : 0x41, i % 15 == 0 ? 4000 : 600));
            out.flush();
            // The real sleep gives the packetizer time to read the unit, while the shadow clock is
            // moved 40 ms so each unit gets a later time.
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        }
        // Waits up to about 2 s of real time (200 × 10 ms) for 32 frames, one more than the units
        // written; the print below labels that extra frame SPS/PPS.
        for (int i = 0; i < 200 && frames[0] < nals + 1; i++) Thread.sleep(10);
        pk.stop();
        ts.stop();
        rec.stop();

        // One is taken off the key-frame count, next to the SPS/PPS note.
        System.out.println("packetized " + nals + " NAL units: " + frames[0] + " frames (SPS/PPS, "
                + (frames[1] - 1) + " key frames)");
        System.out.println("muxed through MediaRec: example.mp4, " + new File(movies, "example.mp4").length() + " bytes");
        File dir = new File(movies, "androidcamtrans");
        // Each file in Movies/androidcamtrans is printed with its size counted in 188-byte
        // transport-stream packets, next to the writer's own count of packets written.
        for (File f : dir.listFiles())
            System.out.println("wrote " + f.getName() + ": " + f.length() + " bytes, " + f.length() / 188
                    + " TS packets (" + ts.mNumTSPacketsWritten + " video)");
    }
}
