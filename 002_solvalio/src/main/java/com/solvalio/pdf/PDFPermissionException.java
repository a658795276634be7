/*
 * Subclass of PDFException with only a message constructor, so a handler that catches PDFException
 * also catches it.
 */
package com.solvalio.pdf;

/**
 * Thrown when the document's permissions or passwords do not allow an operation.
 */
public class PDFPermissionException extends PDFException {
	private static final long serialVersionUID = 1L;

	public PDFPermissionException(String message) {
		super(message);
	}
}
