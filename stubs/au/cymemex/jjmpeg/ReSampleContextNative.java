// Stand-in for the FFmpeg JNI binding (jjmpeg): the resampler's native part, done in Java by
// picking the nearest sample (no filter); several channels to one are averaged, otherwise a
// missing input channel repeats the last one.
package au.cymemex.jjmpeg;

import java.nio.ShortBuffer;

public class ReSampleContextNative extends ReSampleContextNativeAbstract {
	final int inRate, outRate, inChannels, outChannels;

	ReSampleContextNative(int inRate, int outRate, int inChannels, int outChannels) {
		this.inRate = inRate;
		this.outRate = outRate;
		this.inChannels = inChannels;
		this.outChannels = outChannels;
	}

	/** Samples per channel in, samples per channel out (returned), from each buffer's position. */
	public int resample(ShortBuffer input, ShortBuffer output, int inputSamples) {
		ShortBuffer in = input.slice(), out = output.slice();
		int n = (int) ((long) inputSamples * outRate / inRate);
		for (int i = 0; i < n; i++) {
			int s = (int) ((long) i * inRate / outRate) * inChannels;
			for (int c = 0; c < outChannels; c++) {
				int v = 0;
				if (outChannels == 1) {
					for (int k = 0; k < inChannels; k++) v += in.get(s + k);
					v /= inChannels;
				} else {
					v = in.get(s + Math.min(c, inChannels - 1));
				}
				out.put(i * outChannels + c, (short) v);
			}
		}
		return n;
	}

	public void resample_close() {
	}

	public void dispose() {
	}
}
