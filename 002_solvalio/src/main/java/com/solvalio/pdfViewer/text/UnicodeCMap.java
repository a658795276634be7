/*
 * Adds getCharacterSet to the viewer's ToUnicode CMap. It gathers the first char of each code's
 * text from the inherited codeMap into a set.
 */
package com.solvalio.pdfViewer.text;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.opentype.CharacterSet;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.font.ToUnicodeCMap;

import java.util.HashSet;
import java.util.Set;

/**
 * A font's ToUnicode CMap, read as the viewer reads it, that also tells which characters the
 * font's codes stand for.
 */
public class UnicodeCMap extends ToUnicodeCMap {
	public UnicodeCMap(PDFStream toUnicode) throws PDFException {
		super(toUnicode);
	}

	/**
	 * The characters the codes of the map give (the first char of each code's text), or null
	 * when the map gives none.
	 */
	public CharacterSet getCharacterSet() {
		Set<Integer> chars = new HashSet<Integer>();
		// Codes that map to the same char count once, and empty texts are skipped; a map with
		// nothing left gives null, not an empty set.
		for (String text : codeMap.values()) {
			if (text.length() > 0)
				chars.add(Integer.valueOf(text.charAt(0)));
		}
		if (chars.isEmpty())
			return null;
		int[] codes = new int[chars.size()];
		int i = 0;
		for (Integer c : chars)
			codes[i++] = c.intValue();
		return new CharacterSet(codes);
	}
}
