package veg.mediacapture.sdk.streaming.mp4;

import java.nio.ByteBuffer;

/**
 * One encoded video frame (Annex B, start code first) with pts in ms. Flags: 4 = SPS/PPS, 2 = last
 * frame before a pause.
 */
public class VideoFrame {
	public ByteBuffer framebuf;
	public int flags;
	public boolean is_key;
	public int frame_size;
	public int frame_num;
	public long pts;
	public int width;

	public VideoFrame() {
	}

	/** Copies the fields; the buffer is shared until the caller replaces it. */
	public VideoFrame(VideoFrame other) {
		// Writes to the frame bytes through either copy show in both, and so does a moved buffer
		// position.
		framebuf = other.framebuf;
		flags = other.flags;
		is_key = other.is_key;
		frame_size = other.frame_size;
		frame_num = other.frame_num;
		pts = other.pts;
		width = other.width;
	}
}
