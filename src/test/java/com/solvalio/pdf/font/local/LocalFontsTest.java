package com.solvalio.pdf.font.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solvalio.pdf.font.FontSource2;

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
	private static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu");

	@Test
	void fontsOfALocalFolderAreListedByFamilyAndFoundByStyle(@TempDir Path dir) throws Exception {
		assumeTrue(new File(DEJAVU, "DejaVuSans-Bold.ttf").exists(), "needs the DejaVu fonts");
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
		LocalFontMetrics metrics = new LocalFontMetrics(new FontSource2(new FontFile(new File(DEJAVU, "DejaVuSans.ttf").getPath(), -1)), 10);
		// H is 1540 of 2048 units (752 in 1000): 7.52 points at 10, 8 when rounded, each
		assertEquals(8, metrics.charWidth('H'));
		assertEquals(16, metrics.stringWidth("HH"));
		assertEquals(15.04, metrics.getStringBounds("HH", null).getWidth(), 0.01);
		// the ascent the program's OS/2 table gives for lines: 1556 of 2048 units
		LineMetrics line = metrics.getLineMetrics("x", null);
		assertEquals(7.6, line.getAscent(), 0.01);
		assertEquals(line.getAscent() + line.getDescent() + line.getLeading(), line.getHeight(), 0.001);
	}

	@Test
	void aCollectionCountsItsFacesAndASingleFontIsOne(@TempDir Path dir) throws Exception {
		Path ttc = dir.resolve("c.ttc");
		Files.write(ttc, ByteBuffer.allocate(12).putInt(0x74746366).putInt(0x00010000).putInt(3).array());
		assertEquals(3, FontFile.countFonts(ttc.toString()));
		Path ttf = dir.resolve("s.ttf");
		Files.write(ttf, ByteBuffer.allocate(12).putInt(0x00010000).array());
		assertEquals(1, FontFile.countFonts(ttf.toString()));
		assertEquals(false, new FontFile(ttf.toString(), -1).isValid());
	}
}
