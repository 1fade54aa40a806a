// Stand-in for the FFmpeg JNI binding (jjmpeg): makes a resampler, signed 16-bit samples only
// (null for other formats, as FFmpeg gives for what it can't do).
package au.cymemex.jjmpeg;

public abstract class ReSampleContextNativeAbstract {

	public static ReSampleContext resample_init(int inRate, int outRate, int inChannels, int outChannels, int inFormat, int outFormat, int filterLength, int logPhaseCount, int linearFilter, double cutoff) {
		int s16 = SampleFormat.SAMPLE_FMT_S16.toC();
		if (inFormat != s16 || outFormat != s16 || inRate <= 0 || outRate <= 0 || inChannels <= 0 || outChannels <= 0) return null;
		return new ReSampleContext(new ReSampleContextNative(inRate, outRate, inChannels, outChannels));
	}
}
