/*
 * Opaque holder for PDFBox's processed global segments; only the decoder package can create it or
 * read the segments back.
 */
package com.solvalio.jbig2.decoder;

import org.apache.pdfbox.jbig2.JBIG2Globals;

/**
 * The decoded global segments (symbol dictionaries and the like) that the pages of a PDF's JBIG2
 * images share, the JBIG2Globals stream of their decode parameters.
 */
public class Jbig2Globals {
	private JBIG2Globals segments;

	Jbig2Globals(JBIG2Globals segments) {
		this.segments = segments;
	}

	JBIG2Globals getSegments() {
		return segments;
	}
}
