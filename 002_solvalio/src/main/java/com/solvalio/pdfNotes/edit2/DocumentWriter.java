/*
 * Callback that writes a whole PdfResources document to an open file stream, so callers can change
 * how extracted pages are saved.
 */
package com.solvalio.pdfNotes.edit2;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;

import java.io.FileOutputStream;
import java.io.IOException;

public interface DocumentWriter {

	public void write(PdfResources doc, FileOutputStream fos) throws IOException, PDFException;

}
