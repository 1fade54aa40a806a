package veg.mediacapture.sdk.streaming.rtp;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * RFC 4629.
 *
 * H.263 streaming over RTP. Must be fed with the output of MediaRecorder: the 3gpp header is
 * skipped up to "mdat", then the stream is split into pictures on their start codes.
 */
public class H263Packetizer extends AbstractPacketizer implements Runnable {
	public static final String TAG = "H263Packetizer";

	public static final int LOG_LEVEL = 2;
	static MLog Log = new MLog(TAG,LOG_LEVEL);

	/**
	 * Whole packet, RTP header and 2-byte payload header included: with a 12-byte RTP header a
	 * packet carries 1386 picture bytes.
	 */
	private static final int MAXPACKETSIZE = 1400;

	private Thread thread = null;
	private boolean is_data_ready = false;
	private long mstart_time = 0;
	private int frame_num = 0;

	public H263Packetizer() throws IOException {
		super();
	}

	@Override
	public boolean is_data_ready() { return is_data_ready; }

	@Override
	public void start(long start_time) {
		mstart_time = start_time;
		frame_num = 0;
		is_data_ready = false;
		// State 2 sends RTP and hands frames to the callback; pause() sets 1, which still sends
		// RTP but no frames.
		m_state = 2;
		// Only one reading thread: a start while it runs just resets the clock and the frame
		// count.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	@Override
	public void pause() {
		m_state = 1;
	}

	@Override
	public void stop() {
		Log.d("=>stop");
		try {
			// Closing the input ends a blocked read in run() with an IOException.
			if (is != null) is.close();
		} catch (IOException e) {}
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		m_state = 0;
	}

	public void run() {
		try {
			InputStream in = new BufferedInputStream(is);
			// skip the 3gpp header up to "mdat"
			int c, zeros = 0;
			byte[] header = new byte[3];
			while (true) {
				c = in.read();
				if (c < 0) throw new IOException("End of stream");
				// On a mismatch the three bytes read after 'm' are consumed too.
				if (c == 'm' && in.read(header, 0, 3) == 3 && header[0] == 'd' && header[1] == 'a' && header[2] == 't') break;
			}
			// A picture starts with 22 bits 0000 0000 0000 0000 1000 00, byte aligned here: the
			// bytes before its two zero bytes end the previous picture.
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			boolean in_picture = false;
			while ((c = in.read()) >= 0 && !Thread.interrupted()) {
				// (c & 0xFC) == 0x80 checks that the next six bits are 100000 after two zero
				// bytes.
				if (zeros >= 2 && (c & 0xFC) == 0x80) {
					// The last two bytes written are the zeros of this new start code, so they are
					// left out of the previous picture.
					if (in_picture) send_picture(picture.toByteArray(), picture.size() - 2);
					picture.reset();
					picture.write(0);
					picture.write(0);
					in_picture = true;
				}
				zeros = (c == 0) ? zeros + 1 : 0;
				picture.write(c);
			}
			// At end of stream no start code follows, so the last picture is sent whole.
			if (in_picture) send_picture(picture.toByteArray(), picture.size());
		} catch (IOException e) {
			// the input stream is closed on stop
		}
		Log.d("H263 packetizer stopped !");
	}

	/**
	 * Sends the picture p[0..n) in packets with the 2-byte payload header: P is set in the first,
	 * whose two zero bytes of the start code are left out, and the last has the marker.
	 */
	private void send_picture(byte[] p, int n) {
		is_data_ready = true;
		long pts = SystemClock.elapsedRealtime() - mstart_time;
		// 90 kHz clock: 40 ms after start gives (ts + 40) * 90, which is 3600 when ts is 0.
		socket.updateTimestamp((ts + pts) * 90);
		for (int pos = 2; pos < n; ) {
			int len = Math.min(n - pos, MAXPACKETSIZE - rtphl - 2);
			// 0x04 is the P bit; pos starts at 2, past the start code's two zero bytes, which P
			// stands for.
			buffer[rtphl] = (byte) (pos == 2 ? 4 : 0);
			buffer[rtphl + 1] = 0;
			System.arraycopy(p, pos, buffer, rtphl + 2, len);
			pos += len;
			if (pos >= n) socket.markNextPacket();
			super.send(len + rtphl + 2);
		}
		if (m_state == 2 && media_callback != null) {
			VideoFrame vframe = new VideoFrame();
			// Each picture has its own array from toByteArray(), so the frame's bytes aren't
			// overwritten by later pictures.
			vframe.framebuf = ByteBuffer.wrap(p, 0, n);
			// Picture coding type 0 is intra: PTYPE bit 9, or with PLUSPTYPE (source format 7) the
			// first 3 bits of MPPTYPE, after the 18-bit OPPTYPE when UFEP is 1.
			if (bits(p, 35, 3) != 7) vframe.is_key = bits(p, 38, 1) == 0;
			else vframe.is_key = bits(p, bits(p, 38, 3) == 1 ? 59 : 41, 3) == 0;
			vframe.frame_size = n;
			vframe.frame_num = frame_num++;
			vframe.pts = pts;
			media_callback.OnMediaFrameVideo(vframe);
		}
	}

	/**
	 * Reads count bits MSB first from bit pos; bits past the end of p read as 0.
	 */
	private static int bits(byte[] p, int pos, int count) {
		int v = 0;
		for (int i = pos; i < pos + count; i++)
			v = (v << 1) | (i / 8 < p.length ? (p[i / 8] >> (7 - i % 8)) & 1 : 0);
		return v;
	}
}
