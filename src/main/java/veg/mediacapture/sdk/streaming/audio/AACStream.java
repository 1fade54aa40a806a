package veg.mediacapture.sdk.streaming.audio;

/** AAC tables of ISO/IEC 14496-3. */
public class AACStream {

	/** Sampling frequency by ADTS sampling_frequency_index. */
	public static final int[] sADTSSamplingRates = {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
	};

	/** Audio object type names by object type (ADTS profile + 1). */
	public static final String[] sAudioObjectTypes = {
		"NULL", "AAC Main", "AAC LC (Low Complexity)", "AAC SSR (Scalable Sample Rate)", "AAC LTP (Long Term Prediction)", "SBR (Spectral Band Replication)"
	};
}
