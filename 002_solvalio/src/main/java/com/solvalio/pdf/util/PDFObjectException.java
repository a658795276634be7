/*
 * Checked exception extending Exception directly, so a catch of PDFException does not catch it.
 */
package com.solvalio.pdf.util;

/**
 * A PDF object is missing or malformed where its structure asks for it.
 */
public class PDFObjectException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDFObjectException(String message) {
		super(message);
	}
}
