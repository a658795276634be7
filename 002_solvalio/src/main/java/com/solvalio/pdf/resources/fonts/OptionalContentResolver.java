/*
 * Lets font code look up the layer of a group dictionary through one call; a failed lookup
 * surfaces as PDFException.
 */
package com.solvalio.pdf.resources.fonts;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.common.OptionalContent;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * Gives the layer of a document that an optional content group dictionary stands for.
 */
public interface OptionalContentResolver {
	public OptionalContent getOptionalContent(PdfDictionary group) throws PDFException;
}
