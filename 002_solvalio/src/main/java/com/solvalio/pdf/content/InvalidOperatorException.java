/*
 * Raised for an unknown operator; because it is a PDFException, code that catches that type
 * catches this one too.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;

/**
 * An operator that content streams do not have; the processor skips it with its operands and goes
 * on.
 */
public class InvalidOperatorException extends PDFException {
	private static final long serialVersionUID = 1L;

	public InvalidOperatorException(String message) {
		super(message);
	}
}
