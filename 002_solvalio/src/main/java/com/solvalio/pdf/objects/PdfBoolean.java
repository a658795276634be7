/*
 * Holds a PDF boolean, written as the keyword true or false; instances with the same value are
 * equal and hash alike (1 for true, 0 for false).
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;

import java.io.IOException;

public class PdfBoolean extends PdfObject {
	private final boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum) throws IOException {
		// Writes the same text as toString, so the two stay in step.
		writer.writeString(toString());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfBoolean && ((PdfBoolean) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value ? 1 : 0;
	}

	@Override
	public String toString() {
		return value ? "true" : "false";
	}
}
