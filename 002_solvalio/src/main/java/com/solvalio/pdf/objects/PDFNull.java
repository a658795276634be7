/*
 * Represents the PDF null value, written as the keyword null.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;

import java.io.IOException;

/**
 * The PDF null object.
 */
public class PDFNull extends PdfObject {

	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum) throws IOException {
		writer.writeString("null");
	}

	@Override
	public boolean equals(Object obj) {
		// Every PDFNull equals every other, so any instance may stand for null; hashCode returns
		// one constant to match.
		return obj instanceof PDFNull;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public String toString() {
		return "null";
	}
}
