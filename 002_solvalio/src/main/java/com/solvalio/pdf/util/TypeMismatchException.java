/*
 * A PDFException, so handlers of PDFException catch it, unlike PDFObjectException.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.PDFException;

/**
 * A PDF object is not of the type its place asks for.
 */
public class TypeMismatchException extends PDFException {
	private static final long serialVersionUID = 1L;

	public TypeMismatchException(String message) {
		super(message);
	}
}
