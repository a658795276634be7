/*
 * Signals data unreadable as JPEG 2000; Jpeg2000Decoder's constructor wraps the reader's failure
 * as its cause.
 */
package com.solvalio.jpeg2000;

/**
 * Thrown when data cannot be read as a JPEG 2000 image.
 */
public class Jpeg2000Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public Jpeg2000Exception(String message) {
		super(message);
	}

	public Jpeg2000Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
