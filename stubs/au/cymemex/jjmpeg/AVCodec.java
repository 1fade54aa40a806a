// Stand-in for the FFmpeg JNI binding (jjmpeg): an encoder known by its codec id
// (28 = H.264, 86018 = AAC).
package au.cymemex.jjmpeg;

public class AVCodec {
	final int id;

	AVCodec(int id) {
		this.id = id;
	}

	/**
	 * In this stub any id gives an encoder, where FFmpeg gives null for an encoder it does not
	 * have.
	 */
	public static AVCodec findEncoder(int id) {
		return new AVCodec(id);
	}
}
