package com.solvalio.pdf.objects;

/**
 * The end of the input, read as a token. It is a keyword, so a dictionary or array that the
 * input ends inside stops at it.
 */
public class PdfEof extends PdfKeyword {
	private final boolean markerFound;

	/**
	 * @param markerFound true when the end was a %%EOF comment rather than the end of the data.
	 */
	public PdfEof(boolean markerFound) {
		super("%%EOF");
		this.markerFound = markerFound;
	}

	public boolean isMarkerFound() {
		return markerFound;
	}
}
