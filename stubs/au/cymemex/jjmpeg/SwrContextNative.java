// Stand-in for the FFmpeg JNI binding (jjmpeg): the software resampler's native part; it keeps
// the compensation it is given.
package au.cymemex.jjmpeg;

public class SwrContextNative {
	int sampleDelta, distance;

	public int set_compensation(int sampleDelta, int distance) {
		this.sampleDelta = sampleDelta;
		this.distance = distance;
		return 0;
	}

	public void dispose() {
	}
}
