// Stand-in for the FFmpeg JNI binding (jjmpeg): an I/O failure of a muxer.
package au.cymemex.jjmpeg.exception;

public class AVIOException extends AVException {

	public AVIOException(Throwable e) {
		super(e);
	}
}
