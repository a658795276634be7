/*
 * Reads a component count once in the constructor and answers only whether it is 3 or 4. The count
 * comes from DestOutputProfile when that is a dictionary, otherwise from the given dictionary
 * itself.
 */
package com.solvalio.pdfViewer.color;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;

/**
 * What a colour space context says of the colours written for it: an output intent (its
 * /DestOutputProfile) or an ICC profile stream, whose /N gives the number of colour components:
 * 3 for RGB, 4 for CMYK. Without a context, or without /N, it is neither.
 */
public class ColorSpaceInfo {
	/**
	 * Stays 0 when there is no context or /N is not a number, so both queries answer false; a
	 * count such as 1 also gives neither.
	 */
	private int components;

	public ColorSpaceInfo(PdfDictionary context) throws PDFException {
		if (context != null) {
			PdfObject profile = context.get("DestOutputProfile"); //$NON-NLS-1$
			// An absent DestOutputProfile, or one that is not a dictionary, means /N is read from
			// the context itself.
			PdfDictionary dict = profile instanceof PdfDictionary ? (PdfDictionary) profile : context;
			PdfObject n = dict.get("N"); //$NON-NLS-1$
			if (n instanceof PdfNumber)
				components = ((PdfNumber) n).intValue();
		}
	}

	public boolean isRgb() {
		return components == 3;
	}

	public boolean isCmyk() {
		return components == 4;
	}
}
