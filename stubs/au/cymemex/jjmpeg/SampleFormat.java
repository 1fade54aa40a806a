// Stand-in for the FFmpeg JNI binding (jjmpeg): sample formats with FFmpeg's values.
package au.cymemex.jjmpeg;

public enum SampleFormat {
	SAMPLE_FMT_S16(1),
	SAMPLE_FMT_FLT(3);

	private final int cValue;
	SampleFormat(int cValue) { this.cValue = cValue; }
	public int toC() { return cValue; }
}
