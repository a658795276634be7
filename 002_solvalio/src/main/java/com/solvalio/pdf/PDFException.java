/*
 * Base checked exception for document errors, offering the four usual Exception constructors.
 * PDFPermissionException extends it, so catching PDFException covers both.
 */
package com.solvalio.pdf;

/**
 * Thrown when a PDF document cannot be read, interpreted or written.
 */
public class PDFException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDFException() {
		super();
	}

	public PDFException(String message) {
		super(message);
	}

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}

	public PDFException(Throwable cause) {
		super(cause);
	}
}
