/*
 * Checks how CidWidths maps characters to CIDs and glyphs under Identity-H and writes the W array
 * with its average and default widths. The font data comes from FakeFont, whose static methods
 * take the font object as their first argument: glyph widths per glyph index, and a character map
 * from A to E onto glyphs 1 to 5. Glyph 6 has no character, and glyph 5 has width 0.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.objects.PdfArray;

class CidWidthsTest {

	/**
	 * A font as the subsetting library hands it over: static methods called with the font object.
	 * Glyphs 0..6 with these widths; 'A'..'E' on glyphs 1..5, glyph 6 has no character.
	 */
	public static class FakeFont {
		public static Integer getUnitsPerEm(Object font) {
			return 1000;
		}

		public static Integer getNumGlyphs(Object font) {
			return 7;
		}

		public static List<Integer> getHWidths(Object font, Integer unitsPerEm, Integer numGlyphs) {
			// Index is glyph ID: glyph 0 is 250, glyphs 1 to 3 are 500, glyph 4 is 600, glyph 5 is
			// 0 and glyph 6 is 700.
			return Arrays.asList(250, 500, 500, 500, 600, 0, 700);
		}

		public static Map<Character, Integer> getUnicodeCMapTable(Object font) {
			Map<Character, Integer> map = new HashMap<Character, Integer>();
			for (int i = 0; i < 5; i++)
				map.put(Character.valueOf((char) ('A' + i)), i + 1);
			return map;
		}
	}

	/**
	 * A null string passes a null set, the case the tests use for all characters. Otherwise the
	 * set holds each character of the string once.
	 */
	private static CidWidths identity(String used) throws Exception {
		HashSet<Character> chars = null;
		if (used != null) {
			chars = new HashSet<Character>();
			for (char c : used.toCharArray())
				chars.add(c);
		}
		return new CidWidths(FakeFont.class, new Object(), PdfFontFactory.getCidEncodings().get("Identity-H"), chars, "Identity-H");
	}

	@Test
	void identityCidsAreGlyphIdsAndEqualWidthsMergeIntoRanges() throws Exception {
		CidWidths widths = identity(null);
		// 'E' maps to glyph 5, and under Identity-H the CID equals the glyph ID, so the highest
		// CID is 5.
		assertEquals(5, widths.getMaxCid());
		SortedMap<Integer, Integer> cidToGlyph = widths.getCidToGlyphMap();
		assertEquals(Integer.valueOf(3), cidToGlyph.get(3));
		// glyph 6 has no character: kept under CID 0
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5)), widths.getCids());

		// The array's text is normalised to single spaces with none inside brackets, so only the
		// entries are compared, not the layout.
		PdfArray w = widths.toWidthArray();
		// CID 0 last written = glyph 6 (700); 1-3 at 500 a range; 4 and 5 single CIDs in one array
		assertEquals("[0 [700] 1 3 500 4 [600 0]]", w.toString().replaceAll("\\s+", " ").replace("[ ", "[").replace(" ]", "]"));
		// zero widths are left out of the average: (700 + 3*500 + 600) / 5
		assertEquals(560, widths.getAverageWidth());
		// no width is shared by four CIDs
		assertEquals(-1, widths.getDefaultWidth());
	}

	@Test
	void charactersNotUsedFallBackToCidZero() throws Exception {
		// Only 'B' is used, so just CID 2 is taken from the map, and CID 0 stays as the fallback,
		// making 2 the highest.
		CidWidths widths = identity("B");
		assertEquals(2, widths.getMaxCid());
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), widths.getCids());
	}
}
