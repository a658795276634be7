/*
 * Signals JBIG2 data the decoder cannot decode, optionally wrapping the reader's own failure as
 * the cause.
 */
package com.solvalio.jbig2.error;

/**
 * JBIG2 data that cannot be decoded.
 */
public class Jbig2Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public Jbig2Exception(String message) {
		super(message);
	}

	public Jbig2Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
