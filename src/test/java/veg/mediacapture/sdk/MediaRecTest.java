/*
 * Drives MediaRec without Android, muxing VideoFrame and AudioPacket objects into an
 * AVFormatContext whose written list records each packet, so the tests check stream index,
 * timestamps, flags and sizes directly. start opens a file. Video is refused until putHeaderVideo
 * succeeds for that file, and after that it is dropped until a key frame. Timestamps are measured
 * from the first written packet and rescaled to each stream's time base. sent collects every
 * payload expected in the file, so after stop the file is compared byte for byte.
 */
package veg.mediacapture.sdk;

import static org.junit.Assert.*;

import au.cymemex.jjmpeg.AVFormatContext;
import au.cymemex.jjmpeg.AVPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public class MediaRecTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected file contents: the payloads MediaRec should write, appended as each frame or packet
     * is built.
     */
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /**
     * Deterministic filler: byte i is i*31+seed cut to 8 bits, so payloads with different pts
     * differ.
     */
    byte[] data(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /**
     * Video payloads are expected only from pts 1000, the first key frame written in the first
     * test; earlier frames are built but never written.
     */
    VideoFrame frame(boolean key, long pts, int size) {
        VideoFrame f = new VideoFrame();
        f.framebuf = ByteBuffer.wrap(data(size, (int) pts));
        f.is_key = key;
        f.pts = pts;
        if (pts >= 1000) sent.write(f.framebuf.array(), 0, size);
        return f;
    }

    AudioPacket audio(long pts, int size) {
        AudioPacket a = new AudioPacket();
        a.bb = ByteBuffer.wrap(data(size, (int) pts));
        a.pts = pts;
        // Every packet claims 1024, yet the second test's written pts of 23 shows that audio
        // timestamps follow pts, not this duration.
        a.duration = 1024;
        sent.write(a.bb.array(), 0, size);
        return a;
    }

    /**
     * Video and audio alike must have pts equal to dts.
     */
    static void assertPacket(AVPacket p, int stream, long pts, int flags, int size) {
        assertEquals(stream, p.streamIndex);
        assertEquals(pts, p.pts);
        assertEquals(pts, p.dts);
        assertEquals(flags, p.flags);
        assertEquals(size, p.size);
    }

    /** H.264 with AAC into mp4: nothing before a key frame, then both streams on their time bases. */
    @Test
    public void muxesVideoFromKeyFrameAndAacAudio() throws Exception {
        File file = new File(tmp.getRoot(), "rec.mp4");
        MediaRec rec = new MediaRec();
        rec.setVideoParams(320, 240, 25, 500000);
        rec.setAudioParams(true, 16000, 0x1408, 86018);
        rec.setUrl(file.getPath());
        assertEquals(0, rec.start());
        // Before any header, video is refused with -2, and this frame never reaches the file.
        assertEquals(-2, rec.putVideo(frame(true, 960, 10)));
        rec.putHeaderVideo(ByteBuffer.wrap(data(28, 1)));
        AVFormatContext ctx = rec.avformat_context;
        assertEquals("mp4", ctx.format);
        assertEquals(1, rec.avcodec_context_audio.channels);
        assertEquals(16000, rec.avcodec_context_audio.timeBase.den);
        assertEquals(90000, rec.avcodec_context_video.timeBase.den);
        // duplicate reads the extradata without moving the codec's own buffer position; the audio
        // config is exactly two bytes, the value given to setAudioParams.
        ByteBuffer config = rec.avcodec_context_audio.extradata.duplicate();
        assertEquals(0x1408, config.getShort());
        assertEquals(0, config.remaining());

        assertEquals(0, rec.putVideo(frame(false, 980, 300)));
        // A non-key frame after the header is accepted with 0, yet nothing is written, because
        // writing waits for a key frame.
        assertTrue(ctx.written.isEmpty());
        assertEquals(0, rec.putVideo(frame(true, 1000, 4000)));
        assertEquals(0, rec.putVideo(frame(false, 1040, 500)));
        assertEquals(0, rec.putAudio(audio(1064, 200)));
        assertEquals(0, rec.putVideo(frame(false, 1080, 700)));
        assertEquals(0, rec.putAudio(audio(1128, 180)));
        assertEquals(5, ctx.written.size());
        // Trace: the key frame at 1000 is time 0. 1040 is 40 later, and 40*90 = 3600 in the
        // 1/90000 base. Audio 1064 is 64 in, and 64*16 = 1024 at 1/16000. 1080 gives 7200 and 1128
        // gives 2048. Key frames and all audio carry flag 1.
        assertPacket(ctx.written.get(0), 0, 0, 1, 4000);
        assertPacket(ctx.written.get(1), 0, 3600, 0, 500);
        assertPacket(ctx.written.get(2), 1, 1024, 1, 200);
        assertPacket(ctx.written.get(3), 0, 7200, 0, 700);
        assertPacket(ctx.written.get(4), 1, 2048, 1, 180);

        rec.stop();
        assertFalse(rec.isStarted());
        // The file must hold only the five payloads, in write order; the header bytes and the two
        // dropped frames are not in it.
        assertArrayEquals(sent.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    /** Other audio goes to matroska (.mkv) with a 1/1000 time base and no AAC config. */
    @Test
    public void nonAacAudioChoosesMatroska() throws Exception {
        MediaRec rec = new MediaRec();
        // These audio settings lead to matroska, which also changes the file's extension.
        rec.setAudioParams(true, 44100, 0x1410, 86017);
        rec.setUrl(new File(tmp.getRoot(), "rec.mp4").getPath());
        assertEquals(0, rec.start());
        rec.putHeaderVideo(ByteBuffer.wrap(data(28, 1)));
        AVFormatContext ctx = rec.avformat_context;
        assertEquals("matroska", ctx.format);
        // The .mp4 in the url is swapped for .mkv.
        assertEquals(new File(tmp.getRoot(), "rec.mkv").getPath(), ctx.file);
        assertEquals(2, rec.avcodec_context_audio.channels);
        assertNull(rec.avcodec_context_audio.extradata);
        rec.putAudio(audio(500, 100));
        rec.putAudio(audio(523, 100));
        // With a 1/1000 base, 523 is 23 after the first audio packet at 500.
        assertPacket(ctx.written.get(1), 1, 23, 1, 100);
        rec.stop();
        // The file holds just the two 100-byte audio payloads.
        assertEquals(200, new File(tmp.getRoot(), "rec.mkv").length());
    }

    /** A restart needs its own header before video; a header that can't be written takes none. */
    @Test
    public void videoWaitsForTheHeaderOfItsOwnFile() throws Exception {
        MediaRec rec = new MediaRec();
        rec.setUrl(new File(tmp.getRoot(), "first.mp4").getPath());
        rec.start();
        rec.putHeaderVideo(ByteBuffer.wrap(data(28, 1)));
        assertEquals(0, rec.putVideo(frame(true, 0, 100)));
        rec.stop();
        rec.setUrl(new File(tmp.getRoot(), "second.mp4").getPath());
        rec.start();
        // The header put for first.mp4 doesn't count for second.mp4, so video is refused again.
        assertEquals(-2, rec.putVideo(frame(true, 40, 100)));

        rec.stop();
        rec.setUrl(new File(tmp.getRoot(), "no/such/folder.mp4").getPath());
        rec.start();
        rec.putHeaderVideo(ByteBuffer.wrap(data(28, 1)));
        // A file in a folder that doesn't exist can't take the header, so isHead stays false and
        // video stays refused.
        assertFalse(rec.isHead());
        assertEquals(-2, rec.putVideo(frame(true, 80, 100)));
        rec.stop();
    }
}
