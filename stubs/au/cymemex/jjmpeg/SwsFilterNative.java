// Stand-in for the FFmpeg JNI binding (jjmpeg): the scaler filter's native part (nothing to free).
package au.cymemex.jjmpeg;

public class SwsFilterNative {

	public void dispose() {
	}
}
