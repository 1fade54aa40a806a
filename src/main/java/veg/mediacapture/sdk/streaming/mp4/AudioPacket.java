package veg.mediacapture.sdk.streaming.mp4;

import java.nio.ByteBuffer;

/** One raw AAC frame: pts in ms, duration in samples. */
public class AudioPacket {
	public ByteBuffer bb;
	public long pts;
	/**
	 * In samples: 1024 samples at 44100 Hz last about 23 ms.
	 */
	public long duration;
}
