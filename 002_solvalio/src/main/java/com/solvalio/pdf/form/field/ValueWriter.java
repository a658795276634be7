/*
 * Writes a field's values into a PDF output as one array of literal strings, each value turned
 * into PDF string bytes and escaped by PDFString.encode before it is written.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.objects.PDFString;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes field values in PDF syntax.
 */
public class ValueWriter {

	private ValueWriter() {
	}

	/**
	 * Writes the values as an array of literal strings, e.g. [(a)(b)], and a line end.
	 */
	public static void writeArray(Vector<String> values, PdfOutputWriter os) throws IOException {
		os.writeString("["); //$NON-NLS-1$
		// An empty vector writes just "[]" followed by the line end.
		for (int i = 0; i < values.size(); i++) {
			os.write(PDFString.encode(new PDFString(values.get(i)).getBytes(), true, false));
		}
		os.writeString("]\n"); //$NON-NLS-1$
	}
}
