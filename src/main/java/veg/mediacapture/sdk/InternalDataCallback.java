package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;

import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * What the streams, packetizers and renderer hand back to the capture engine: encoded frames with
 * pts in ms, the running duration, the camera surface and camera failures.
 */
public interface InternalDataCallback {
	/**
	 * The renderer hands over the camera surface through this call.
	 */
	void OnCameraSurfaceReady(SurfaceTexture surface);
	void OnMediaFrameVideo(VideoFrame frame);
	void OnMediaFrameAudio(AudioPacket packet);
	/**
	 * The duration is in ms. is_final is passed through as given.
	 */
	void OnUpdateDuration(long duration_ms, boolean is_final);
	void OnCameraDied();
}
