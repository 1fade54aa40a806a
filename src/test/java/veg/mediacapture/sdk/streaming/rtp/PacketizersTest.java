/*
 * Feeds byte streams to H264Packetizer, AACADTSPacketizer and H263Packetizer. Each reads on its
 * own thread and hands frames to the InternalDataCallback, or in one test to an LRV muxer whose
 * putFrame is overridden to record them. Tests poll until the expected count arrives, then check
 * sizes, key flags, timestamps and bytes. Two tests also send the RTCP sender report to a loopback
 * socket and read its packet and octet counts.
 */
package veg.mediacapture.sdk.streaming.rtp;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class PacketizersTest {

    /**
     * Copy-on-write lists, because the packetizer threads add to them while the test thread reads
     * their sizes.
     */
    final List<VideoFrame> video = new CopyOnWriteArrayList<>();
    final List<AudioPacket> audio = new CopyOnWriteArrayList<>();
    final List<byte[]> audioData = new CopyOnWriteArrayList<>();

    final InternalDataCallback callback = new InternalDataCallback() {
        public void OnCameraSurfaceReady(SurfaceTexture surface) {}
        public void OnMediaFrameVideo(VideoFrame frame) { video.add(frame); }
        public void OnMediaFrameAudio(AudioPacket packet) {
            // Copies the payload through a duplicate, so the packet's own buffer position is left
            // as the packetizer set it.
            byte[] b = new byte[packet.bb.remaining()];
            packet.bb.duplicate().get(b);
            audioData.add(b);
            audio.add(packet);
        }
        public void OnUpdateDuration(long duration_ms, boolean is_final) {}
        public void OnCameraDied() {}
    };

    /**
     * The bytes at the start of a file up to the mdat tag, written ahead of the media as a
     * recorder's output would begin.
     */
    static final byte[] MP4_HEADER = "\0\0\0\030ftyp3gp4\0\0\0\0\0\0\0\010mdat".getBytes();

    /**
     * A NAL with a 4-byte big-endian length prefix, its header byte, then filler i + header. For
     * example, nal(0x65, 3000) is 3004 bytes and its last byte is (byte) (2999 + 0x65).
     */
    static byte[] nal(int header, int size) {
        ByteBuffer b = ByteBuffer.allocate(4 + size).putInt(size).put((byte) header);
        for (int i = 1; i < size; i++) b.put((byte) (i + header));
        return b.array();
    }

    /**
     * Waits at most about 5 seconds and returns without failing, leaving any shortfall to the
     * asserts that follow.
     */
    static void await(List<?> list, int n) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < n; i++) Thread.sleep(10);
    }

    /** Gives one byte a read, as a pipe or socket may. */
    static InputStream byteReads(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // At most one byte per call, so every header and unit the reader parses is split
                // across many reads.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    public void h264StreamGivesParameterSetsThenFramesAndCountsPackets() throws Exception {
        // A 64 KiB pipe holds the roughly 5.5 KB written, so writes on the test thread do not
        // block waiting for the reader.
        PipedInputStream in = new PipedInputStream(65536);
        PipedOutputStream out = new PipedOutputStream(in);
        H264Packetizer pk = new H264Packetizer();
        pk.setInputStream(in);
        pk.setConfig(new MP4Config("Z0IAKpY1QPAET8s3AQEBAg==", "aM48gA=="));
        pk.setInternalDataCallback(callback);
        // Starting at the current time makes the first frame's pts 0.
        pk.start(SystemClock.elapsedRealtime());
        out.write(MP4_HEADER);
        out.write(nal(0x65, 3000));
        for (int i = 0; i < 5; i++) out.write(nal(0x61, 500));
        out.flush();
        // frames are handed on when pausing: the next NAL wakes the reader
        await(pk.stat_list_frames, 6);
        // pause blocks until the reader wakes, so it gets its own thread while the test writes the
        // waking NAL.
        Thread pause = new Thread(pk::pause);
        pause.start();
        // Waits for m_state to reach 1 before writing, so the waking NAL arrives after the pause
        // has begun.
        for (int i = 0; i < 500 && pk.m_state != 1; i++) Thread.sleep(10);
        out.write(nal(0x61, 500));
        out.flush();
        pause.join(5000);
        assertFalse(pause.isAlive());
        // Called twice: a second stop after the first must return without error.
        pk.stop();
        pk.stop();

        // Seven frames: the parameter-set frame plus the six NALs written before the pause. The
        // NAL written only to wake the reader is not among them.
        assertEquals(7, video.size());
        VideoFrame sets = video.get(0);
        // Flags 4 marks the parameter-set frame. Its buffer starts with a 4-byte start code, so
        // byte 4 is the SPS header 0x67.
        assertEquals(4, sets.flags);
        assertEquals(28, sets.framebuf.limit());
        assertEquals(0x67, sets.framebuf.get(4));
        // Steps of 1000 / 6 ms, truncated: 166.67 gives 166 and 333.3 gives 333.
        long[] pts = { 0, 166, 333, 500, 666, 833 };
        for (int i = 1; i < 7; i++) {
            VideoFrame f = video.get(i);
            assertEquals(i == 1, f.is_key);
            assertEquals(pts[i - 1], f.pts);
            // The 4-byte length prefix is replaced by a start code ending in byte 3 = 1, so each
            // frame is 4 bytes longer than its NAL.
            assertEquals(i == 1 ? 3004 : 504, f.framebuf.limit());
            assertEquals(1, f.framebuf.get(3));
        }
        assertEquals((byte) 0x65, video.get(1).framebuf.get(4));
        assertEquals((byte) (2999 + 0x65), video.get(1).framebuf.get(3003));

        // The receiver binds an ephemeral loopback port and times out after 5 seconds instead of
        // hanging.
        try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            rx.setSoTimeout(5000);
            pk.getRtcpSocket().setDestination(InetAddress.getLoopbackAddress(), rx.getLocalPort());
            pk.getRtcpSocket().send();
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            rx.receive(p);
            ByteBuffer sr = ByteBuffer.wrap(p.getData(), 0, p.getLength());
            // 28 bytes: 8 of header and SSRC, 8 of NTP time and 4 of RTP time, then the packet
            // count at 20 and the octet count at 24. Type 200 is a sender report.
            assertEquals(28, p.getLength());
            assertEquals(200, sr.get(1) & 0xff);
            assertEquals(pk.getSSRC(), sr.getInt(4));
            assertEquals(9, sr.getInt(20));          // 3 FU-A fragments and 6 single NAL packets
            // The octet count adds up as 2999 bytes of the IDR after its header byte, 14 more for
            // each of 3 fragments, and 512 for each of six 500-byte NALs: 2999 + 42 + 3072 = 6113.
            assertEquals(2999 + 3 * 14 + 6 * 512, sr.getInt(24));
        }
    }

    /**
     * An ADTS frame with a 7-byte header and no CRC; the 13-bit frame length spans bytes 3 to 5.
     * For payload 100, len 107 gives byte 3 = 0x40, byte 4 = 13 and byte 5 = 0x7f. Byte 2 = 0x60
     * selects AAC LC at sampling index 8, which is 16 kHz, so a 1024-sample frame lasts 64 ms.
     */
    static byte[] adts(int payload, int seed) {
        int len = 7 + payload;
        ByteBuffer b = ByteBuffer.allocate(len).put(new byte[] { (byte) 0xff, (byte) 0xf1, 0x60,
                (byte) (0x40 | (len >> 11)), (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1f), (byte) 0xfc });
        for (int i = 0; i < payload; i++) b.put((byte) (seed + i));
        return b.array();
    }

    @Test
    public void adtsStreamGivesAacFramesAndStopsAtItsEnd() throws Exception {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) s.write(adts(100, i * 3));
        AACADTSPacketizer pk = new AACADTSPacketizer();
        pk.setInputStream(new ByteArrayInputStream(s.toByteArray()));
        pk.setInternalDataCallback(callback);
        // Starting 200 ms in the past shifts every pts up by 200.
        pk.start(SystemClock.elapsedRealtime() - 200);
        await(audio, 5);
        // An extra wait after the fifth frame, so any frame produced past the end of the input
        // would still be counted.
        Thread.sleep(300);
        pk.stop();

        assertEquals(5, audio.size());
        for (int i = 0; i < 5; i++) {
            // 200, then 64 ms more per 1024-sample frame: 200, 264, 328, 392, 456.
            assertEquals(200 + 64 * i, audio.get(i).pts);
            assertEquals(1024, audio.get(i).duration);
            assertArrayEquals(java.util.Arrays.copyOfRange(adts(100, i * 3), 7, 107), audioData.get(i));
        }
        // Stop is repeated after the stream has ended and already been stopped.
        pk.stop();
    }

    /** Read a byte at a time and started at the current time. */
    @Test
    public void adtsFramesFromShortReadsCountFromTheStart() throws Exception {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) s.write(adts(100, i * 3));
        AACADTSPacketizer pk = new AACADTSPacketizer();
        pk.setInputStream(byteReads(s.toByteArray()));
        pk.setInternalDataCallback(callback);
        pk.start(SystemClock.elapsedRealtime());
        await(audio, 3);
        pk.stop();

        assertEquals(3, audio.size());
        for (int i = 0; i < 3; i++) {
            // Started now, pts runs 0, 64, 128, even though each frame arrives over 107
            // single-byte reads.
            assertEquals(64 * i, audio.get(i).pts);
            assertArrayEquals(Arrays.copyOfRange(adts(100, i * 3), 7, 107), audioData.get(i));
        }
    }

    /**
     * Bytes that are no unit before the first and after the last, read a byte at a time: the
     * reader finds the units, ends with the stream, and pause then hands them to the LRV muxer,
     * the last one marked.
     */
    @Test
    public void h264ResyncsOnShortReadsEndsWithItsStreamAndPauseHandsOnTheRest() throws Exception {
        // Five 0xFF bytes, placed before the first NAL and after the last.
        byte[] junk = { -1, -1, -1, -1, -1 };
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(MP4_HEADER);
        s.write(junk);
        s.write(nal(0x65, 3000));
        for (int i = 0; i < 5; i++) s.write(nal(0x61, 500));
        s.write(junk);
        H264Packetizer pk = new H264Packetizer();
        List<Integer> flags = new CopyOnWriteArrayList<>(), sizes = new CopyOnWriteArrayList<>();
        // The LRV muxer's putFrame is overridden to record each frame's flags and size. No
        // callback is set, so this is the only place frames are seen.
        pk.SetMP4MuxLRV(new MP4Muxj(MP4Muxj.MP4MUX_TYPE_LRV, null) {
            @Override
            public void putFrame(VideoFrame vframe) {
                flags.add(vframe.flags);
                sizes.add(vframe.framebuf.remaining());
            }
        });
        pk.setInputStream(byteReads(s.toByteArray()));
        pk.start(SystemClock.elapsedRealtime());
        // The reader thread is a private field, read through reflection so the test can join it
        // and check it ended with its input.
        Field f = H264Packetizer.class.getDeclaredField("sendThread");
        f.setAccessible(true);
        Thread reader = (Thread) f.get(pk);
        reader.join(5000);
        assertFalse(reader.isAlive());
        // pause runs on its own thread and is joined with a 5-second limit, so a hang fails the
        // test instead of blocking it.
        Thread pause = new Thread(pk::pause);
        pause.start();
        pause.join(5000);
        assertFalse(pause.isAlive());
        pk.stop();

        // Each NAL comes out with a 4-byte start code, 3000 + 4 and 500 + 4 bytes, and the
        // trailing 0xFF bytes add no frame.
        assertEquals(Arrays.asList(3004, 504, 504, 504, 504, 504), sizes);
        // Only the last frame carries flag 2.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 2), flags);
    }

    /** An H.263 picture with start code, temporal reference tr, QCIF, intra or inter. */
    static byte[] picture(int tr, boolean intra, int size) {
        // The 8-bit temporal reference is split across bytes: its top 2 bits go in the low bits of
        // byte 2 and its low 6 bits in the top of byte 3, so tr 1 gives 0x80, 0x06. Byte 4 is 0x08
        // for intra and 0x0a for inter; the two differ in the picture coding type bit.
        byte[] p = new byte[size];
        p[2] = (byte) (0x80 | tr >> 6);
        p[3] = (byte) ((tr & 0x3f) << 2 | 2);
        p[4] = (byte) (intra ? 0x08 : 0x0a);
        for (int i = 5; i < size; i++) p[i] = (byte) (i | 1);
        return p;
    }

    @Test
    public void h263StreamIsSplitOnPictureStartCodes() throws Exception {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(MP4_HEADER);
        byte[][] pics = { picture(0, true, 3000), picture(1, false, 500), picture(2, false, 2000) };
        for (byte[] p : pics) s.write(p);
        H263Packetizer pk = new H263Packetizer();
        pk.setInputStream(new ByteArrayInputStream(s.toByteArray()));
        pk.setInternalDataCallback(callback);
        pk.start(SystemClock.elapsedRealtime());
        await(video, 3);
        pk.stop();

        assertEquals(3, video.size());
        for (int i = 0; i < 3; i++) {
            VideoFrame f = video.get(i);
            assertEquals(i == 0, f.is_key);
            byte[] b = new byte[f.framebuf.remaining()];
            f.framebuf.get(b);
            // Each frame equals its picture exactly, start code included, so the split falls right
            // at each start code.
            assertArrayEquals(pics[i], b);
        }
        // the last packet of the last picture: no P bit, marker set
        byte[] rtp = pk.getRtpSocket().getBuffer();
        // Byte 1 holds the marker bit 0x80 with payload type 96, so this packet ends a picture.
        // Byte 12, the first payload header byte, has its P bit clear.
        assertEquals(0x80 | 96, rtp[1] & 0xff);
        assertEquals(0, rtp[12]);
        try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            rx.setSoTimeout(5000);
            pk.getRtcpSocket().setDestination(InetAddress.getLoopbackAddress(), rx.getLocalPort());
            pk.getRtcpSocket().send();
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            rx.receive(p);
            // Six RTP packets in all: 3, 1 and 2 for pictures of 3000, 500 and 2000 bytes.
            assertEquals(3 + 1 + 2, ByteBuffer.wrap(p.getData()).getInt(20));
        }
    }
}
