/*
 * Gives the end of input the form of a keyword token. isKeyword("%%EOF") is true only when an
 * end-of-file comment ended the input.
 */
package com.solvalio.pdf.objects;

/**
 * The end of the input, read as a token: the keyword %%EOF when the end was an end-of-file
 * comment, an empty keyword at the end of the data. It is a keyword, so a dictionary or array
 * that the input ends inside stops at it.
 */
public class PdfEof extends PdfKeyword {

	/**
	 * @param markerFound true when the end was a %%EOF comment rather than the end of the data.
	 */
	public PdfEof(boolean markerFound) {
		super(markerFound ? "%%EOF" : "");
	}
}
