/*
 * Wraps a token's text so parsers can test it with isKeyword. Writing emits the text unchanged,
 * and the handler and object numbers are ignored. Equality and hashing follow the text alone, so a
 * PdfEof(true) equals a PdfKeyword("%%EOF").
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;

import java.io.IOException;

/**
 * A bare keyword or operator read by the parser: obj, R, stream, xref, trailer, the delimiters
 * << >> [ ], or a content stream operator.
 */
public class PdfKeyword extends PdfObject {
	private final String keyword;

	public PdfKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}

	@Override
	public boolean isKeyword(String keyword) {
		return this.keyword.equals(keyword);
	}

	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum) throws IOException {
		writer.writeString(keyword);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PdfKeyword && ((PdfKeyword) obj).keyword.equals(keyword);
	}

	@Override
	public int hashCode() {
		return keyword.hashCode();
	}

	@Override
	public String toString() {
		return keyword;
	}
}
