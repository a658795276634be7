package com.solvalio.graphics.signing;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.source.PDFContent;

/**
 * A signature dictionary that a save signs: it was written with room for the signature, and
 * once the whole file is in place it fills in the byte range and the signature itself.
 */
public interface SignatureHandler {

	/**
	 * An entry of the signature dictionary as stored.
	 */
	public PdfObject getEntry(String key);

	/**
	 * Signs the file in content, whose signature dictionary was written baseOffset bytes before
	 * the start of the revision being signed, in the given SigningInformation format.
	 */
	public void fillSignature(long baseOffset, PDFContent content, int format) throws PDFException;
}
