// Stand-in for the FFmpeg JNI binding (jjmpeg): the picture scaler's native part (nothing to free).
package au.cymemex.jjmpeg;

public class SwsContextNative {

	public void freeContext() {
	}

	public void dispose() {
	}
}
