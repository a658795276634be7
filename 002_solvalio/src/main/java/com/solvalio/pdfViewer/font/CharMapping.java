/*
 * Base for reverse mappings from the inclusive char span start..end back to font codes. Subclasses
 * supply range and getCharCode, and check guards every lookup against chars outside the span.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;

/**
 * The reverse of a CMap mapping: the code(s) that show a char, for the chars start to end.
 */
public abstract class CharMapping {
	protected final char start;
	protected final char end;

	protected CharMapping(char start, char end) {
		this.start = start;
		this.end = end;
	}

	public char getStart() {
		return start;
	}

	public char getEnd() {
		return end;
	}

	/**
	 * The part of this mapping for the chars from start to end.
	 */
	public abstract CharMapping range(char start, char end);

	/**
	 * The code that shows the char.
	 */
	public abstract long getCharCode(char ch) throws PDFException;

	/**
	 * All codes that show the char, one char each.
	 */
	public char[] getChars(char ch) throws PDFException {
		// The default gives one char per code and keeps only the low 16 bits of the code.
		return new char[] { (char) getCharCode(ch) };
	}

	protected void check(char ch) throws PDFException {
		// Both bounds are inclusive.
		if (ch < start || ch > end)
			throw new PDFException("Char " + (int) ch + " is outside the mapping " + (int) start + "-" + (int) end); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
