/*
 * Tests TrueTypeFont.load on a minimal sfnt built byte by byte. The file has head, hhea and hmtx
 * for the metrics and a cmap with a Unicode and a Symbol format 4 subtable, built by format4.
 * Glyph lookups are checked by their advances, since each glyph has a distinct one. Non-TrueType
 * data must be refused with IOException.
 */
package com.solvalio.pdfViewer.text.truetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TrueTypeFontTest {

	/**
	 * A font of 2048 units to the em and 5 glyphs (advances 500, 1100, 1200, 1300, 900): the
	 * Unicode subtable maps 'A'-'C' to glyphs 1-3 by a delta and 'a' to glyph 4 through the glyph
	 * index array; the symbol subtable maps F041 to glyph 4.
	 */
	private static byte[] font() {
		ByteBuffer head = ByteBuffer.allocate(54);
		// Offset 18 of head holds unitsPerEm, and 36 to 42 hold xMin, yMin, xMax and yMax. The
		// bounds are therefore x -100, width 1900+100=2000 and height 1800+400=2200.
		head.putShort(18, (short) 2048);
		head.putShort(36, (short) -100).putShort(38, (short) -400).putShort(40, (short) 1900).putShort(42, (short) 1800);
		ByteBuffer hhea = ByteBuffer.allocate(36);
		// In hhea, offset 4 holds the ascender, 6 the descender and 34 the number of long metrics,
		// which is 5, one per glyph.
		hhea.putShort(4, (short) 1600).putShort(6, (short) -450).putShort(34, (short) 5);
		ByteBuffer hmtx = ByteBuffer.allocate(20);
		// Each long metric is an advance and a left side bearing of 0, 4 bytes each. Glyph 0, with
		// advance 500, is the missing glyph.
		for (int advance : new int[] { 500, 1100, 1200, 1300, 900 })
			hmtx.putShort((short) advance).putShort((short) 0);

		// 'A' plus the delta 1-'A' gives glyph 1, so A, B and C become glyphs 1, 2 and 3. The 4 in
		// the 'a' segment only marks it as using the glyph index array, whose single entry is 4.
		// The final 0xFFFF segment is the one format 4 requires.
		ByteBuffer unicode = format4(new int[][] {
				// start, end, delta, rangeOffset (0: by delta)
				{ 'A', 'C', 1 - 'A', 0 }, { 'a', 'a', 0, 4 }, { 0xFFFF, 0xFFFF, 1, 0 } }, new int[] { 4 });
		// Only F041 maps, to glyph 4; every other code gives the missing glyph.
		ByteBuffer symbol = format4(new int[][] { { 0xF041, 0xF041, 4 - 0xF041, 0 }, { 0xFFFF, 0xFFFF, 1, 0 } }, new int[0]);
		ByteBuffer cmap = ByteBuffer.allocate(4 + 16 + unicode.capacity() + symbol.capacity());
		// The cmap header is version 0 with two encoding records.
		cmap.putShort((short) 0).putShort((short) 2);
		// Platform 3 encoding 1 (Unicode) starts at offset 20, past the 4-byte header and the two
		// 8-byte records. Platform 3 encoding 0 (Symbol) follows the Unicode subtable.
		cmap.putShort((short) 3).putShort((short) 1).putInt(20);
		cmap.putShort((short) 3).putShort((short) 0).putInt(20 + unicode.capacity());
		cmap.put(unicode.array()).put(symbol.array());

		String[] tags = { "cmap", "head", "hhea", "hmtx" };
		ByteBuffer[] tables = { cmap, head, hhea, hmtx };
		// A 12-byte offset table and a 16-byte record per table come first, and the table data
		// starts right after them.
		int offset = 12 + 16 * tables.length;
		int size = offset;
		for (ByteBuffer table : tables)
			size += table.capacity();
		ByteBuffer file = ByteBuffer.allocate(size);
		// 0x00010000 is the TrueType version tag, and the three search fields are left 0.
		file.putInt(0x00010000).putShort((short) tables.length).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		for (int i = 0; i < tables.length; i++) {
			// Each record holds the tag, a checksum of 0, the offset and the length, with the tags
			// in ascending order.
			file.put(tags[i].getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(offset).putInt(tables[i].capacity());
			offset += tables[i].capacity();
		}
		for (ByteBuffer table : tables)
			file.put(table.array());
		return file.array();
	}

	private static ByteBuffer format4(int[][] segments, int[] glyphIds) {
		int segCount = segments.length;
		// 16 bytes hold the seven header fields and the reserved pad, followed by four arrays of
		// segCount shorts and the glyph index array.
		ByteBuffer table = ByteBuffer.allocate(16 + segCount * 8 + glyphIds.length * 2);
		table.putShort((short) 4).putShort((short) table.capacity()).putShort((short) 0);
		// This writes segCountX2, then searchRange, entrySelector and rangeShift left at 0.
		table.putShort((short) (segCount * 2)).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		for (int[] s : segments)
			table.putShort((short) s[1]);
		// The reserved pad separates the endCode array from the startCode array.
		table.putShort((short) 0);
		for (int[] s : segments)
			table.putShort((short) s[0]);
		for (int[] s : segments)
			table.putShort((short) s[2]);
		// For 'a', at index 1 of 3 segments, the offset is (3-1)*2 = 4 bytes. That passes the
		// remaining idRangeOffset entries and lands on glyphIdArray[0].
		for (int i = 0; i < segCount; i++)
			// the offset runs from this entry to the glyph index array
			table.putShort((short) (segments[i][3] == 0 ? 0 : (segCount - i) * 2));
		for (int id : glyphIds)
			table.putShort((short) id);
		return table;
	}

	@Test
	void readsTheMetricsInFontUnits() throws IOException {
		TrueTypeFont font = TrueTypeFont.load(ByteBuffer.wrap(font()), "test");
		assertEquals(2048, font.getUnitsPerEm());
		assertEquals(1600, font.getAscent());
		assertEquals(-450, font.getDescent());
		assertEquals(-100, font.getBounds().x);
		assertEquals(2000, font.getBounds().width);
		assertEquals(2200, font.getBounds().height);
	}

	@Test
	void findsTheGlyphOfACharacterThroughTheUnicodeSubtable() throws IOException {
		TrueTypeFont font = TrueTypeFont.load(ByteBuffer.wrap(font()), "test");
		assertEquals(1100, font.getGlyph('A', false, false).getAdvance());
		assertEquals(1300, font.getGlyph('C', false, false).getAdvance());
		// through the glyph index array
		assertEquals(900, font.getGlyph('a', false, false).getAdvance());
		// no glyph: the missing glyph
		assertEquals(500, font.getGlyph('D', false, false).getAdvance());
	}

	@Test
	void aSymbolicLookupReadsTheSymbolSubtableAndCanFallBack() throws IOException {
		TrueTypeFont font = TrueTypeFont.load(ByteBuffer.wrap(font()), "test");
		// 900 is glyph 4's advance, which the symbol subtable gives only to F041. A symbolic
		// lookup of 'A' is therefore expected to read it as F041.
		assertEquals(900, font.getGlyph('A', true, false).getAdvance());
		// B is not in the symbol subtable. Without fallback it gives the missing glyph (500); with
		// fallback it gives the Unicode subtable's glyph 2 (1200).
		assertEquals(500, font.getGlyph('B', true, false).getAdvance());
		assertEquals(1200, font.getGlyph('B', true, true).getAdvance());
	}

	@Test
	void dataThatIsNoTrueTypeProgramIsRefused() {
		// the start of a Type 1 (PFB) program
		byte[] pfb = { (byte) 0x80, 1, 0x10, 0, 0, 0, '%', '!', 'P', 'S', 0, 0, 0, 0, 0, 0 };
		assertThrows(IOException.class, () -> TrueTypeFont.load(ByteBuffer.wrap(pfb), "pfb"));
		// These six bytes start like the TrueType version tag but are too short for an offset
		// table.
		assertThrows(IOException.class, () -> TrueTypeFont.load(ByteBuffer.wrap(new byte[] { 0, 1, 0, 0, 0, 1 }), "short"));
	}
}
