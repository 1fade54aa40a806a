package veg.mediacapture.sdk.streaming.mp4;

/** The H.264 parameter sets of a stream, base64 encoded without start codes. */
public class MP4Config {
	/**
	 * Kept as given: nothing here decodes or checks the base64 strings.
	 */
	private final String mB64SPS, mB64PPS;

	public MP4Config(String b64sps, String b64pps) {
		mB64SPS = b64sps;
		mB64PPS = b64pps;
	}

	public String getB64SPS() { return mB64SPS; }
	public String getB64PPS() { return mB64PPS; }
}
