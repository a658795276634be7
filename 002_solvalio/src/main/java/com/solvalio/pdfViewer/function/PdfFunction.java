package com.solvalio.pdfViewer.function;

import com.solvalio.pdf.PDFException;

/**
 * A PDF function: maps m input values to n output values.
 */
public abstract class PdfFunction {

	public abstract float[] evaluate(float[] input) throws PDFException;
}
