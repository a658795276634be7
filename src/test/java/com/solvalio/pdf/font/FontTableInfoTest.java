/*
 * Checks what FontTableInfo.read finds in an sfnt program. The program helper writes a minimal
 * font: a 12-byte header, one 16-byte table record, and for a cmap the table header and its
 * encoding records. read reports whether a cmap exists and takes the cmap type from the Windows
 * (platform 3) record's encoding. Programs with no cmap, bytes too short for a header and null all
 * give no cmap, without an exception.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class FontTableInfoTest {

	/**
	 * An sfnt program of one table (its tag), whose data, if a cmap, lists the subtables
	 * (platform, encoding) pairs.
	 */
	private static byte[] program(String tag, int... platformEncodingPairs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is written as version 0x00010000, then one table with search range 16, entry
		// selector 0 and range shift 0.
		short16(out, 1); short16(out, 0); // version 1.0
		short16(out, 1); short16(out, 16); short16(out, 0); short16(out, 0);
		out.write(tag.charAt(0)); out.write(tag.charAt(1)); out.write(tag.charAt(2)); out.write(tag.charAt(3));
		short16(out, 0); short16(out, 0); // checksum
		// Offset 28 is the 12-byte header plus the one 16-byte table record, so the table data
		// follows right after.
		short16(out, 0); short16(out, 28); // offset
		// The pairs array holds two ints per record, so 4 + length * 4 equals the 4-byte cmap
		// header plus 8 bytes per encoding record.
		short16(out, 0); short16(out, 4 + platformEncodingPairs.length * 4); // length
		short16(out, 0); short16(out, platformEncodingPairs.length / 2);
		for (int i = 0; i < platformEncodingPairs.length; i += 2) {
			short16(out, platformEncodingPairs[i]);
			short16(out, platformEncodingPairs[i + 1]);
			// Each record's subtable offset is 0, since only the platform and encoding of the
			// records are looked at here.
			short16(out, 0); short16(out, 0);
		}
		return out.toByteArray();
	}

	private static void short16(ByteArrayOutputStream out, int v) {
		// Values are written big-endian, high byte first, and write keeps only the low 8 bits of
		// each argument.
		out.write(v >> 8);
		out.write(v & 0xff);
	}

	@Test
	void theCmapTypeIsTheEncodingOfItsWindowsSubtable() {
		// The Mac record (1,0) comes first, but the type is 0 from the Windows symbol record
		// (3,0). The next case gives 1 from (3,1).
		FontTableInfo symbol = FontTableInfo.read(program("cmap", 1, 0, 3, 0));
		assertTrue(symbol.hasCmap());
		assertEquals(0, symbol.getCmapType());

		assertEquals(1, FontTableInfo.read(program("cmap", 3, 1, 3, 0)).getCmapType());

		// A cmap with only a Mac record still counts as present, but its type is NO_WINDOWS_CMAP.
		FontTableInfo macOnly = FontTableInfo.read(program("cmap", 1, 0));
		assertTrue(macOnly.hasCmap());
		assertEquals(FontTableInfo.NO_WINDOWS_CMAP, macOnly.getCmapType());
	}

	@Test
	void aProgramWithoutACmapOrNoProgramHasNone() {
		assertFalse(FontTableInfo.read(program("glyf")).hasCmap());
		assertFalse(FontTableInfo.read(new byte[4]).hasCmap());
		assertFalse(FontTableInfo.read(null).hasCmap());
	}
}
