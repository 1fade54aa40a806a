// Stand-in for the FFmpeg JNI binding (jjmpeg): an audio resampler around its native part.
package au.cymemex.jjmpeg;

public class ReSampleContext extends ReSampleContextAbstract {

	ReSampleContext(ReSampleContextNative nc) {
		setNative(nc);
	}
}
