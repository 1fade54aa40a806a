// Stand-in for the FFmpeg JNI binding (jjmpeg): media types with FFmpeg's values.
package au.cymemex.jjmpeg;

public enum AVMediaType {
	AVMEDIA_TYPE_VIDEO(0),
	AVMEDIA_TYPE_AUDIO(1);

	private final int cValue;
	AVMediaType(int cValue) { this.cValue = cValue; }
	public int toC() { return cValue; }
}
