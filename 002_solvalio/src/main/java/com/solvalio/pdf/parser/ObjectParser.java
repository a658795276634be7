/*
 * Static helpers that delegate to PdfObjectParser, passing along tr.getPending(). They replace the
 * PdfEof marker with a new PDFNull, so callers need not know that token type.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PdfObjectParser;
import com.solvalio.pdf.io.TokenReader;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Reads objects and tokens from a TokenReader; the end of the stream is given as a PDFNull.
 */
public class ObjectParser {

	/**
	 * The next object (arrays and dictionaries read whole), or PDFNull at the end.
	 */
	public static PdfObject nextObject(TokenReader tr) throws PDFException {
		// The end reads as a PDFNull whether it was a %%EOF marker or the end of the data. At this
		// level it looks the same as a null read from the input.
		PdfObject obj = PdfObjectParser.parseDirect(tr, tr.getPending());
		return obj instanceof PdfEof ? new PDFNull() : obj;
	}

	/**
	 * The next token ("[" and "<<" as keywords), or PDFNull at the end.
	 */
	public static PdfObject nextToken(TokenReader tr) throws PDFException {
		PdfObject obj = PdfObjectParser.readToken(tr, tr.getPending());
		return obj instanceof PdfEof ? new PDFNull() : obj;
	}
}
