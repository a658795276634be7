/*
 * Maps one char, as a range from the char to itself, to a list of codes kept in the order added;
 * the list is never empty, since the constructor adds the first code.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;

import java.util.ArrayList;
import java.util.List;

/**
 * One char shown by several codes; the first code added is the one used to encode the char.
 */
public class MultiCharMapping extends CharMapping {
	private final List<Long> codes = new ArrayList<Long>();

	public MultiCharMapping(char ch, long firstCode) {
		super(ch, ch);
		codes.add(Long.valueOf(firstCode));
	}

	public void addCode(long code) {
		codes.add(Long.valueOf(code));
	}

	/**
	 * The bounds are ignored and this same mapping is returned, so narrowing never splits it.
	 */
	@Override
	public CharMapping range(char start, char end) {
		return this;
	}

	@Override
	public long getCharCode(char ch) throws PDFException {
		check(ch);
		return codes.get(0).longValue();
	}

	@Override
	public char[] getChars(char ch) throws PDFException {
		check(ch);
		char[] chars = new char[codes.size()];
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) codes.get(i).longValue();
		return chars;
	}
}
