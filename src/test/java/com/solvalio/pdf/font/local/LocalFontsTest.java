/*
 * Checks the local font layer against real font programs from the system's font folder and against
 * tiny font files built byte by byte. LocalFonts keeps its folder list as static state that every
 * later lookup reads. The first test therefore sets a temporary folder as the only one and puts
 * the list back to null in finally. Tests that need the system files skip themselves through
 * assumeTrue when those files are absent.
 */
package com.solvalio.pdf.font.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solvalio.pdf.font.FontRef;

import java.awt.font.LineMetrics;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The machine's fonts as the annotation dialogs list them: by family, found by name and style,
 * and measured from their programs.
 */
class LocalFontsTest {
	/**
	 * Only read from. Tests that need files in it are skipped, not failed, where the files are
	 * missing.
	 */
	private static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu");

	@Test
	void fontsOfALocalFolderAreListedByFamilyAndFoundByStyle(@TempDir Path dir) throws Exception {
		assumeTrue(new File(DEJAVU, "DejaVuSans-Bold.ttf").exists(), "needs the DejaVu fonts");
		// The bold copy keeps an upper-case .TTF extension and a text file lies beside both.
		// Finding a single family therefore shows that the extension matches regardless of case
		// and that other files are passed over.
		Files.copy(new File(DEJAVU, "DejaVuSans.ttf").toPath(), dir.resolve("a.ttf"));
		Files.copy(new File(DEJAVU, "DejaVuSans-Bold.ttf").toPath(), dir.resolve("b.TTF"));
		Files.write(dir.resolve("notes.txt"), new byte[] { 1, 2, 3 });
		LocalFonts.setLocalFontDirs(Collections.singletonList(dir.toString()));
		try {
			assertTrue(LocalFonts.getFontFamilies().containsKey("DejaVu Sans"));
			assertTrue(LocalFonts.listFamilyNames(LocalFonts.LOCAL_FLAG).equals(Collections.singletonList("DejaVu Sans")));
			FontFile bold = LocalFonts.findFont("DejaVuSans-Bold", true, false);
			assertEquals(dir.resolve("b.TTF").toString(), bold.fontFilePath());
			// the regular face is the first choice when its style is asked for by family name
			assertEquals(dir.resolve("a.ttf").toString(), LocalFonts.findFont("DejaVu Sans", false, false).fontFilePath());
		} finally {
			LocalFonts.setLocalFontDirs(null);
		}
	}

	@Test
	void aLocalFontIsMeasuredFromItsProgram() throws Exception {
		assumeTrue(new File(DEJAVU, "DejaVuSans.ttf").exists(), "needs the DejaVu fonts");
		LocalFontMetrics metrics = new LocalFontMetrics(new FontRef(new FontFile(new File(DEJAVU, "DejaVuSans.ttf").getPath(), -1)), 10);
		// H is 1540 of 2048 units (752 in 1000): 7.52 points at 10, 8 when rounded, each
		assertEquals(8, metrics.charWidth('H'));
		// stringWidth adds rounded widths, 8 + 8 = 16, while getStringBounds keeps the unrounded
		// 7.52 * 2 = 15.04.
		assertEquals(16, metrics.stringWidth("HH"));
		assertEquals(15.04, metrics.getStringBounds("HH", null).getWidth(), 0.01);
		// the ascent the program's OS/2 table gives for lines: 1556 of 2048 units
		LineMetrics line = metrics.getLineMetrics("x", null);
		// 1556 / 2048 * 10 = 7.598, which is 7.6 within 0.01.
		assertEquals(7.6, line.getAscent(), 0.01);
		assertEquals(line.getAscent() + line.getDescent() + line.getLeading(), line.getHeight(), 0.001);
	}

	@Test
	void aFontWithGlyphsAbove32767IsRead(@TempDir Path dir) throws Exception {
		// 40003 glyphs of 1000 units (one hmtx entry); 'A'-'C' on glyphs 40000-40002 by a delta
		// that is negative as a 16-bit value
		ByteBuffer head = ByteBuffer.allocate(54).putShort(18, (short) 1000);
		ByteBuffer maxp = ByteBuffer.allocate(6).putInt(0x00005000).putShort((short) 40003);
		ByteBuffer hhea = ByteBuffer.allocate(36).putShort(34, (short) 1);
		ByteBuffer hmtx = ByteBuffer.allocate(4).putShort((short) 1000);
		ByteBuffer cmap = ByteBuffer.allocate(12 + 32);
		// One encoding record, platform 3 encoding 1, points 12 bytes in at a 32-byte format 4
		// subtable with two segments: 'A'..'C' and the closing 0xFFFF segment. The idRangeOffset
		// slots stay zero from allocation.
		cmap.putShort((short) 0).putShort((short) 1).putShort((short) 3).putShort((short) 1).putInt(12);
		cmap.putShort((short) 4).putShort((short) 32).putShort((short) 0).putShort((short) 4).putInt(0).putShort((short) 0);
		cmap.putShort((short) 'C').putShort((short) 0xFFFF).putShort((short) 0);
		// 'B' maps to 66 + 39935 = 40001 only when the delta is added modulo 65536. Glyph 40001
		// lies beyond the single hmtx entry, so it takes that entry's width of 1000.
		cmap.putShort((short) 'A').putShort((short) 0xFFFF).putShort((short) (40000 - 'A')).putShort((short) 1);
		String[] tags = { "head", "maxp", "hhea", "hmtx", "cmap" };
		ByteBuffer[] tables = { head, maxp, hhea, hmtx, cmap };
		// A 12-byte header and five 16-byte records, then the tables back to back: 236 bytes in
		// all, with the first table at 92.
		ByteBuffer file = ByteBuffer.allocate(12 + 16 * 5 + 54 + 6 + 36 + 4 + 44);
		file.putInt(0x00010000).putShort((short) 5).putShort((short) 0).putInt(0);
		int offset = 12 + 16 * 5;
		for (int i = 0; i < 5; i++) {
			file.put(tags[i].getBytes("US-ASCII")).putInt(0).putInt(offset).putInt(tables[i].capacity());
			offset += tables[i].capacity();
		}
		for (ByteBuffer table : tables)
			file.put(table.array());
		Path ttf = dir.resolve("big.ttf");
		Files.write(ttf, file.array());

		FontFile font = new FontFile(ttf.toString(), -1);
		assertTrue(font.isValid());
		assertTrue(font.getCharMap().contains('B'));
		assertEquals(1000, font.getCharWidth('B'));
	}

	@Test
	void aCollectionCountsItsFacesAndASingleFontIsOne(@TempDir Path dir) throws Exception {
		Path ttc = dir.resolve("c.ttc");
		// The third word is the face count that countFonts returns. A plain font header counts as
		// one face, and with no tables behind it that file does not make a valid FontFile.
		Files.write(ttc, ByteBuffer.allocate(12).putInt(0x74746366).putInt(0x00010000).putInt(3).array());
		assertEquals(3, FontFile.countFonts(ttc.toString()));
		Path ttf = dir.resolve("s.ttf");
		Files.write(ttf, ByteBuffer.allocate(12).putInt(0x00010000).array());
		assertEquals(1, FontFile.countFonts(ttf.toString()));
		assertEquals(false, new FontFile(ttf.toString(), -1).isValid());
	}
}
