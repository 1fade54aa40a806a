// Stand-in for the FFmpeg JNI binding (jjmpeg): a fraction.
package au.cymemex.jjmpeg;

public class AVRational {
	public int num = 0, den = 1;

	public void setNum(int v) { num = v; }
	public void setDen(int v) { den = v; }
}
