/*
 * Exercises the MediaCaptureAudioShare singleton, which hands audio to every registered
 * MediaCaptureCallback. With a microphone source, adding a listener runs a capture thread
 * (mthread) that lives until the last listener is removed. With source 171 nothing is captured,
 * and pushAudioPacket delivers buffers directly. getInstance returns one shared object, so each
 * test removes all of its listeners and leaves the next test starting from none.
 */
package veg.mediacapture.sdk;

import static org.junit.Assert.*;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaCaptureAudioShareTest {

    static class Listener implements MediaCaptureCallback {
        /**
         * volatile so the test thread's polling sees the values written by the delivering thread.
         */
        volatile int calls, type, len;
        volatile long pts;
        public int OnCaptureReceiveData(ByteBuffer buffer, int type, int size, long pts) {
            this.type = type;
            this.len = size;
            this.pts = pts;
            calls++;
            return 0;
        }
    }

    @Test
    public void microphoneIsSharedAndPushedPacketsAreDelivered() throws Exception {
        MediaCaptureAudioShare share = MediaCaptureAudioShare.getInstance();
        share.setConfig(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 2048);
        Listener a = new Listener(), b = new Listener();
        share.addAudioShare(a);
        // addAudioShare returns the listener count after adding, so the second call gives 2.
        assertEquals(2, share.addAudioShare(b));
        // Polls up to 300 times at 10 ms (about 3 s) until both listeners have had a buffer.
        for (int i = 0; i < 300 && (a.calls == 0 || b.calls == 0); i++) Thread.sleep(10);
        assertTrue(a.calls > 0 && b.calls > 0);
        assertEquals(1, b.type);
        // Captured buffers arrive with type 1 and the size given as setConfig's last argument,
        // 2048.
        assertEquals(2048, b.len);
        assertTrue(b.pts > 0);

        // Kept so the test can check that this same thread survives one removal and ends after the
        // last.
        Thread capture = share.mthread;
        share.removeAudioShare(a);
        assertTrue(capture.isAlive());
        // Removing the last listener returns 0, and the capture thread must then end within 2 s.
        assertEquals(0, share.removeAudioShare(b));
        capture.join(2000);
        assertFalse(capture.isAlive());

        // source 171: packets are pushed from outside, no capture thread
        share.setConfig(171, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2048);
        Listener c = new Listener();
        share.addAudioShare(c);
        // A pushed source starts no capture thread: mthread is still the finished thread from
        // above.
        assertSame(capture, share.mthread);
        assertEquals(0, share.pushAudioPacket(ByteBuffer.allocate(320), 320, 1234));
        assertEquals(1, c.calls);
        assertEquals(320, c.len);
        assertEquals(1234, c.pts);
        // A null buffer is refused with -22 and delivers nothing.
        assertEquals(-22, share.pushAudioPacket(null, 0, 0));
        share.removeAudioShare(c);
        // With no listener left, a push returns -2.
        assertEquals(-2, share.pushAudioPacket(ByteBuffer.allocate(320), 320, 0));
    }

    /** A listener that hands over to another on its first buffer: its capture thread gives way to one new thread. */
    @Test
    public void listenerAddedAfterTheLastRemovedLeavesOneCaptureThread() throws Exception {
        MediaCaptureAudioShare share = MediaCaptureAudioShare.getInstance();
        share.setConfig(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 2048);
        Listener b = new Listener();
        Thread[] first = new Thread[1];
        Listener a = new Listener() {
            @Override
            public int OnCaptureReceiveData(ByteBuffer buffer, int type, int size, long pts) {
                // Only the first buffer triggers the swap. It runs on the capture thread, inside
                // delivery, and removes the last listener before adding b.
                if (calls++ == 0) {
                    first[0] = Thread.currentThread();
                    share.removeAudioShare(this);
                    share.addAudioShare(b);
                }
                return 0;
            }
        };
        share.addAudioShare(a);
        for (int i = 0; i < 300 && b.calls == 0; i++) Thread.sleep(10);
        assertTrue(b.calls > 0);
        first[0].join(2000);
        // The thread that delivered the first buffer must end; b's buffers come from another
        // thread.
        assertFalse(first[0].isAlive());

        // Read after b has been fed, this is the replacement thread; removing b, again the last
        // listener, must stop it too.
        Thread second = share.mthread;
        assertEquals(0, share.removeAudioShare(b));
        second.join(2000);
        assertFalse(second.isAlive());
    }
}
