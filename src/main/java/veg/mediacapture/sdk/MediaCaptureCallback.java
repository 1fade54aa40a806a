package veg.mediacapture.sdk;

import java.nio.ByteBuffer;

/**
 * Receives captured data from the capture SDK, e.g. PCM buffers from the shared microphone
 * (type 1). The return value is not used by the senders.
 */
public interface MediaCaptureCallback {
	/**
	 * Senders ignore the return value. type 1 is microphone PCM.
	 */
	int OnCaptureReceiveData(ByteBuffer buffer, int type, int size, long pts);
}
