// Stand-in for the capture SDK's engine (camera, encoders and streaming), which is not part of
// this tree: only the members the project calls.
package veg.mediacapture.sdk;

public class MediaCapture {

	public static String getLibVersion() {
		return "0.0-standin";
	}

	/** Seconds as HH:MM:SS. */
	public static String get_clip_str2(long seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
