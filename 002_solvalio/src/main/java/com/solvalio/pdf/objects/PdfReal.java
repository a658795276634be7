/*
 * Marks the number as not integral, so it is written as a real.
 */
package com.solvalio.pdf.objects;

/**
 * A real number read from a file or made as one.
 */
public class PdfReal extends PdfNumber {

	public PdfReal(double value) {
		super(value);
	}
}
