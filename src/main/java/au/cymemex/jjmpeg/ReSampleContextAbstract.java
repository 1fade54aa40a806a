/*
 * Wraps a native resampling context. resampleInit builds one through
 * ReSampleContextNativeAbstract, and every other method forwards to nativeContext, so setNative
 * must fill it before dispose, resample or resampleClose is called.
 */
package au.cymemex.jjmpeg;

import java.nio.ShortBuffer;

// Abstract class for subclasses to extend.  This
// Provides lifecycle management of the native context.
abstract class ReSampleContextAbstract extends AVObject {
	ReSampleContextNative nativeContext;

	// Construction

	public static ReSampleContext resampleInit(int inRate, int outRate, int inChannels, int outChannels, SampleFormat inFormat, SampleFormat outFormat, int filterLength, int logPhaseCount, int linearFilter, double cutoff) {
		// Sample formats are passed as their C values from toC, and all other arguments go through
		// unchanged.
		return ReSampleContextNativeAbstract.resample_init(inRate, outRate, inChannels, outChannels, inFormat.toC(), outFormat.toC(), filterLength, logPhaseCount, linearFilter, cutoff);
	}

	// Implementation

	@Override
	public void dispose() {
		nativeContext.dispose();
	}

	int resample(ShortBuffer input, ShortBuffer output, int inputSamples) {
		return nativeContext.resample(input, output, inputSamples);
	}

	public void resampleClose() {
		nativeContext.resample_close();
	}

	protected final void setNative(ReSampleContextNative nc) {
		nativeContext = nc;
	}
}
