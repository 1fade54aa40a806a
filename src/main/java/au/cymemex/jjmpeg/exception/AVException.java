/*
 * Checked exception that can carry a message or a wrapped cause.
 */
package au.cymemex.jjmpeg.exception;

public class AVException extends Exception {

	public AVException() {
		super();
	}

	public AVException(String msg) {
		super(msg);
	}

	public AVException(Throwable e) {
		super(e);
	}

}
