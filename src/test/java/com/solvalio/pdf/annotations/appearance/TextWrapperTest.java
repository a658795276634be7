/*
 * Checks TextWrapper.wrap against widths measured in the same default font. Words pack into lines
 * that fit the box, and a word wider than the box is cut between characters. A zero or negative
 * width, or null text, is handled without wrapping. The optional breaks vector receives one flag
 * for each returned line.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.FontDefaults;

/**
 * The lines a free text or text field box breaks its text into (TextWrapper), measured in the
 * default Helvetica.
 */
class TextWrapperTest {
	private final FontBase font = FontDefaults.getDefault();

	/**
	 * Measures a string in the same font that wrap is given, so the test boxes and the wrapped
	 * lines use one measure.
	 */
	private double width(String s) {
		return font.measureChars(s.toCharArray(), new LayoutContext());
	}

	@Test
	void wrapsWordsIntoLinesThatFitAndFlagsHardBreaks() {
		String text = "one two three four\nfive";
		// room for "one two " but not for "one two three"
		double box = width("one two ") + 0.5;

		Vector<Integer> breaks = new Vector<Integer>();
		// With a box just wider than "one two ", "three four" does not fit, so it splits into
		// "three " and "four".
		Vector<String> lines = new TextWrapper().wrap(text, box, breaks, font);

		assertEquals(4, lines.size(), lines.toString());
		assertEquals("one two ", lines.get(0));
		assertEquals("three ", lines.get(1));
		assertEquals("four", lines.get(2));
		assertEquals("five", lines.get(3));
		// wrapped lines are flagged 0, the line ended by the newline 1
		assertEquals(Integer.valueOf(0), breaks.get(0));
		assertEquals(Integer.valueOf(0), breaks.get(1));
		assertEquals(Integer.valueOf(1), breaks.get(2));
		assertEquals(Integer.valueOf(0), breaks.get(3));
		for (String line : lines) {
			// A line may keep its trailing space; only the text before it must fit.
			assertTrue(width(line.trim()) <= box, line);
		}
	}

	@Test
	void splitsAWordWiderThanTheBoxByCharacters() {
		String word = "abcdefghijklmnop";
		double box = width("abcde") + 0.5;

		// A null breaks vector is accepted.
		Vector<String> lines = new TextWrapper().wrap(word, box, null, font);

		assertTrue(lines.size() > 1, lines.toString());
		StringBuilder joined = new StringBuilder();
		for (String line : lines) {
			assertTrue(width(line) <= box, line);
			joined.append(line);
		}
		// no character is lost or repeated
		assertEquals(word, joined.toString());
	}

	@Test
	void keepsTheTextWholeWithoutAWidthAndGivesNoLinesForNoText() {
		// A width of 0 or less gives the text back as one line, and null text gives an empty list.
		assertEquals(1, new TextWrapper().wrap("a b c", 0, null, font).size());
		assertEquals("a b c", new TextWrapper().wrap("a b c", -3, null, font).get(0));
		assertTrue(new TextWrapper().wrap(null, 100, null, font).isEmpty());
	}
}
