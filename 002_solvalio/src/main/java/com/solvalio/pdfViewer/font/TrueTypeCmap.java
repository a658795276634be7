/*
 * Builds a glyph-to-Unicode map once, in the constructor, from the raw bytes of a font program.
 * read finds the cmap in the table directory, picks its best-ranked subtable and walks it. Every
 * entry goes through put, which keeps the first char per glyph and skips glyph 0. After that,
 * lookups only read the map.
 */
package com.solvalio.pdfViewer.font;

import java.util.HashMap;
import java.util.Map;

/**
 * The Unicode cmap of a TrueType (or OpenType) program read backwards: the char each glyph shows,
 * for the text of fonts whose PDF dictionary maps codes to glyphs but not to text. Reads the
 * (3,1), (3,10) or (0,x) subtable in format 4, 6 or 12; the first char found for a glyph wins.
 */
public class TrueTypeCmap {
	private final Map<Integer, Integer> unicodeByGlyph = new HashMap<Integer, Integer>();

	/**
	 * Reads the program; a program without a Unicode cmap, or one it cannot read, maps nothing.
	 */
	public TrueTypeCmap(byte[] font) {
		try {
			read(font);
		} catch (RuntimeException e) {
			// a malformed table maps what was read before it
		}
	}

	/**
	 * The Unicode value of a glyph, or -1 when the cmap gives none.
	 */
	public int getUnicode(int glyph) {
		Integer u = unicodeByGlyph.get(Integer.valueOf(glyph));
		return u == null ? -1 : u.intValue();
	}

	public boolean isEmpty() {
		return unicodeByGlyph.isEmpty();
	}

	private static int u16(byte[] b, int at) {
		return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
	}

	private static int u32(byte[] b, int at) {
		return (u16(b, at) << 16) | u16(b, at + 2);
	}

	private void put(int glyph, int unicode) {
		if (glyph != 0 && !unicodeByGlyph.containsKey(Integer.valueOf(glyph)))
			unicodeByGlyph.put(Integer.valueOf(glyph), Integer.valueOf(unicode));
	}

	private void read(byte[] font) {
		// The table count sits at offset 4, and each 16-byte directory record starts at 12 with
		// the tag first and the table offset at byte 8; if two records are tagged cmap, the last
		// wins.
		int numTables = u16(font, 4);
		int cmap = -1;
		for (int i = 0; i < numTables; i++) {
			int rec = 12 + 16 * i;
			if (font[rec] == 'c' && font[rec + 1] == 'm' && font[rec + 2] == 'a' && font[rec + 3] == 'p')
				cmap = u32(font, rec + 8);
		}
		if (cmap < 0)
			return;
		int count = u16(font, cmap + 2);
		int best = -1;
		int bestRank = 0;
		for (int i = 0; i < count; i++) {
			int rec = cmap + 4 + 8 * i;
			int platform = u16(font, rec);
			int encoding = u16(font, rec + 2);
			// (3,10) outranks (3,1), which outranks any platform 0 subtable. Other subtables rank
			// 0 and are never chosen, and on a tie the earlier subtable stays. Subtable offsets
			// count from the cmap table.
			int rank = platform == 3 && encoding == 10 ? 3 : platform == 3 && encoding == 1 ? 2 : platform == 0 ? 1 : 0;
			if (rank > bestRank) {
				bestRank = rank;
				best = cmap + u32(font, rec + 4);
			}
		}
		if (best < 0)
			return;
		int format = u16(font, best);
		if (format == 4) {
			// Format 4 keeps segCountX2 at 6 and the end codes at 14. A 2-byte pad follows them,
			// then the start codes, deltas and range offsets, each segCountX2 bytes long.
			int segX2 = u16(font, best + 6);
			int ends = best + 14;
			int starts = ends + segX2 + 2;
			int deltas = starts + segX2;
			int rangeOffsets = deltas + segX2;
			for (int s = 0; s < segX2 / 2; s++) {
				int end = u16(font, ends + 2 * s);
				int start = u16(font, starts + 2 * s);
				int delta = u16(font, deltas + 2 * s);
				int rangeOffset = u16(font, rangeOffsets + 2 * s);
				for (int c = start; c <= end && c != 0xffff; c++) {
					int glyph;
					if (rangeOffset == 0) {
						// Deltas wrap modulo 65536: start 0x41 with delta 0xFFE3 maps char 0x41 to
						// (65 + 65507) & 0xffff = 36.
						glyph = (c + delta) & 0xffff;
					} else {
						// The range offset counts from its own slot in the array, and each char
						// after start adds two bytes.
						int at = rangeOffsets + 2 * s + rangeOffset + 2 * (c - start);
						glyph = u16(font, at);
						if (glyph != 0)
							glyph = (glyph + delta) & 0xffff;
					}
					put(glyph, c);
				}
			}
		} else if (format == 6) {
			int first = u16(font, best + 6);
			int n = u16(font, best + 8);
			for (int i = 0; i < n; i++)
				put(u16(font, best + 10 + 2 * i), first + i);
		} else if (format == 12) {
			int groups = u32(font, best + 12);
			for (int g = 0; g < groups; g++) {
				int rec = best + 16 + 12 * g;
				int start = u32(font, rec);
				int end = u32(font, rec + 4);
				int glyph = u32(font, rec + 8);
				// Only chars up to 0xFFFF are stored; glyphs run up from the group's first glyph,
				// one per char.
				for (int c = start; c <= end && c <= 0xffff; c++)
					put(glyph + (c - start), c);
			}
		}
	}
}
