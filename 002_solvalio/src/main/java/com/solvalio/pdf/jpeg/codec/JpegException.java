/*
 * A checked exception for JPEG data that fails to decode, optionally carrying the decoder's error
 * as its cause.
 */
package com.solvalio.pdf.jpeg.codec;

/**
 * JPEG data that cannot be decoded.
 */
public class JpegException extends Exception {
	private static final long serialVersionUID = 1L;

	public JpegException(String message) {
		super(message);
	}

	public JpegException(String message, Throwable cause) {
		super(message, cause);
	}
}
