/*
 * Sets the integral flag, so the value is always written without decimals.
 */
package com.solvalio.pdf.objects;

/**
 * An integer read from a file or made as one.
 */
public class PdfInteger extends PdfNumber {

	public PdfInteger(int value) {
		super(value);
	}
}
