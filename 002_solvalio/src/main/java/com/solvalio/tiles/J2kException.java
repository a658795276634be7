package com.solvalio.tiles;

/**
 * Thrown when a JPEG 2000 stream cannot be read or decoded.
 */
public class J2kException extends Exception {

	/**
	 * Fixed serial version for this Exception subclass.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param string
	 *            Message.
	 */
	public J2kException(String string) {
		super(string);
	}

	/**
	 * @param string
	 *            Message.
	 * @param th
	 *            Throwable cause.
	 */
	public J2kException(String string, Throwable th) {
		// The cause is kept so getCause returns the underlying failure.
		super(string, th);
	}
}
