/*
 * Passes only a message up to PDFException, so code that catches PDFException also catches this
 * one.
 */
package com.solvalio.pdf;

/**
 * Thrown when the security settings of a document keep an operation on the whole file (such as
 * optimizing it) from being done.
 */
public class PDFSecurityException extends PDFException {
	private static final long serialVersionUID = 1L;

	public PDFSecurityException(String message) {
		super(message);
	}
}
