/*
 * Checks how font dictionaries become fonts through FontFactory: simple, standard, composite, Type
 * 3 and embedded programs. Each test builds its dictionary by hand with the small helpers. It then
 * checks the text read from byte codes, the advance widths scaled by the font size, and, where
 * outlines are drawn, the pixels or transforms that result. ToUnicode maps, CID widths, CMaps and
 * a TrueType name table are also read directly.
 */
package com.solvalio.pdfViewer.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdf.text.GlyphRun;

class FontFactoryTest {

	/**
	 * The ToUnicode program used below. It maps 0x01 to A and 0x02 to the two letters fi. It maps
	 * 0x10 to 0x12 onto a, b, c in turn, and 0x20 and 0x21 to X and Y from an array.
	 */
	private static final String TO_UNICODE = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
			+ "/CMapName /Test-UCS def\n"
			+ "1 begincodespacerange <00> <FF> endcodespacerange\n"
			+ "2 beginbfchar <01> <0041> <02> <00660069> endbfchar\n"
			+ "2 beginbfrange <10> <12> <0061> <20> <21> [<0058> <0059>] endbfrange\n"
			+ "endcmap CMapName currentdict /CMap defineresource pop end end\n";

	private static PdfArray array(PdfObject... items) {
		PdfArray array = new PdfArray();
		for (PdfObject item : items)
			array.add(item);
		return array;
	}

	private static PdfNumber num(int n) {
		return new PdfNumber(n);
	}

	private static PDFStream stream(String text) {
		PDFStream stream = new PDFStream();
		stream.setData(text.getBytes(StandardCharsets.ISO_8859_1));
		return stream;
	}

	private static PdfDictionary font(String subtype, String baseFont) {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font"));
		dict.put("Subtype", new PdfName(subtype));
		dict.put("BaseFont", new PdfName(baseFont));
		return dict;
	}

	/**
	 * Each int is cast to a byte, so values up to 0xff can be written without a cast at the call
	 * site.
	 */
	private static byte[] bytes(int... codes) {
		byte[] b = new byte[codes.length];
		for (int i = 0; i < codes.length; i++)
			b[i] = (byte) codes[i];
		return b;
	}

	@Test
	void simpleFontReadsDifferencesWidthsAndMissingWidth() throws PDFException {
		PdfDictionary dict = font("Type1", "ABCDEF+Foo");
		dict.put("FirstChar", num(65));
		dict.put("Widths", array(num(500), num(600), num(700)));
		PdfDictionary encoding = new PdfDictionary();
		encoding.put("BaseEncoding", new PdfName("WinAnsiEncoding"));
		// Differences start at 66: B becomes Euro and C becomes germandbls, then 100 (d) becomes
		// uni0416. So "ABCDd" reads A, €, ß, D (still WinAnsi), Ж.
		encoding.put("Differences", array(num(66), new PdfName("Euro"), new PdfName("germandbls"), num(100), new PdfName("uni0416")));
		dict.put("Encoding", encoding);
		PdfDictionary descriptor = new PdfDictionary();
		descriptor.put("FontName", new PdfName("ABCDEF+Foo"));
		descriptor.put("Flags", num(32));
		descriptor.put("MissingWidth", num(250));
		dict.put("FontDescriptor", descriptor);

		FontBase f = new FontFactory().createFont(dict, 10f);
		assertEquals("A\u20ac\u00dfD\u0416", f.decodeCodes("ABCDd".getBytes(StandardCharsets.US_ASCII)).getText());

		// widths in thousandths of the size: /Widths from /FirstChar, /MissingWidth outside
		GlyphRun run = f.getGlyphBounds("AC ".toCharArray(), null);
		assertEquals(5.0, run.getGlyphAdvance(0), 1e-9);
		assertEquals(7.0, run.getGlyphAdvance(1), 1e-9);
		assertEquals(2.5, run.getGlyphAdvance(2), 1e-9);
		assertEquals("A\u00df ", run.getText());

		// character spacing on every glyph, word spacing on code 32 only, then horizontal scaling
		LayoutContext state = new LayoutContext();
		state.setCharSpacing(1);
		state.setWordSpacing(2);
		state.setHorizontalScale(0.5);
		run = f.getGlyphBounds("A ".toCharArray(), state);
		// A: (5.0 + 1 char spacing) * 0.5 = 3.0. Space: (2.5 + 1 + 2 word spacing) * 0.5 = 2.75.
		assertEquals((5.0 + 1) * 0.5, run.getGlyphAdvance(0), 1e-9);
		assertEquals((2.5 + 1 + 2) * 0.5, run.getGlyphAdvance(1), 1e-9);
		// measureChars has to agree with the advance that the glyph run reports for the same
		// characters and state.
		assertEquals(run.getAdvance(0, 0), f.measureChars("A ".toCharArray(), state), 1e-9);

		// The descriptor has no font file, so the font is not embedded even though its name has a
		// subset prefix.
		assertFalse(f.isEmbedded());
	}

	@Test
	void standardFontUsesItsMetricsAndBuiltInEncoding() throws PDFException {
		FontBase helvetica = new FontFactory().createFont(font("Type1", "Helvetica"), 12f);
		GlyphRun run = helvetica.getGlyphBounds("AW".toCharArray(), null);
		// With no /Widths, the standard metrics apply: A is 667 and W is 944 thousandths, times
		// size 12.
		assertEquals(0.667 * 12, run.getGlyphAdvance(0), 1e-9);
		assertEquals(0.944 * 12, run.getGlyphAdvance(1), 1e-9);
		// StandardEncoding: code 0x27 is quoteright, 0x60 quoteleft
		assertEquals("\u2019\u2018", helvetica.decodeCodes(bytes(0x27, 0x60)).getText());

		// Symbol's own encoding: 'a' is alpha
		FontBase symbol = new FontFactory().createFont(font("Type1", "Symbol"), 1f);
		assertEquals("\u03b1\u03b2", symbol.decodeCodes(bytes('a', 'b')).getText());

		assertEquals(667, Helvetica.REGULAR.charWidth('A'));
		assertEquals(600, Courier.BOLD.charWidth('i'));
		// At size 10, A's 667 thousandths are 6.67, and the sized metrics report the whole number
		// 7.
		assertEquals(7, Helvetica.REGULAR.getFont(10).charWidth('A'));
		assertEquals(683, TimesRoman.REGULAR.getAscent());
		assertEquals(217, TimesRoman.REGULAR.getDescent());
		// An unknown glyph name gives -1, and a character outside the metrics, such as U+4E00,
		// gives width 0.
		assertEquals(-1, Helvetica.BOLD.getWidth("nosuchglyph"));
		assertEquals(0, Helvetica.REGULAR.charWidth('\u4e00'));
		// The subset prefix is ignored and the same shared metrics instance is returned. A name
		// that is not one of the standard fonts gives null.
		assertTrue(FontFactory.getStandardMetrics("ABCDEF+Times-Bold") == TimesRoman.BOLD);
		assertNull(FontFactory.getStandardMetrics("Arial"));
	}

	@Test
	void toUnicodeMapsBfcharAndBfrangeCodes() throws PDFException {
		CMap cmap = new CMap(stream(TO_UNICODE), false);
		// The second argument decides what an unmapped code gives. With true, 0x30 gives null.
		// With false it falls back to the code's own character, "0".
		assertEquals("A", cmap.decodeBytes(bytes(0x01), true));
		assertEquals("fi", cmap.decodeBytes(bytes(0x02), true));
		// The range starting at 0x10 maps to 'a', so 0x12, two past its start, is 'c'. 0x21 is the
		// second entry of the array range, Y.
		assertEquals("c", cmap.decodeBytes(bytes(0x12), true));
		assertEquals("Y", cmap.decodeBytes(bytes(0x21), true));
		assertNull(cmap.decodeBytes(bytes(0x30), true));
		assertEquals("0", cmap.decodeBytes(bytes(0x30), false));
		// encode runs the map backwards: b comes from the range at 0x11 and A from 0x01. A
		// character the map cannot produce makes the whole result null.
		assertArrayEquals(new char[] { 0x11, 0x01 }, cmap.encode("bA", true));
		assertNull(cmap.encode("z", true));

		// the ToUnicode map wins over the encoding for the text of a font
		PdfDictionary dict = font("TrueType", "Arial");
		dict.put("ToUnicode", stream(TO_UNICODE));
		FontBase f = new FontFactory().createFont(dict, 1f);
		// 0x01, 0x02, 0x10 and 0x11 come from the map. '3' is not in it, so its text comes from
		// the font's encoding.
		assertEquals("Afiab3", f.decodeCodes(bytes(0x01, 0x02, 0x10, 0x11, '3')).getText());

		// the 001 form of the map reads the same program
		ToUnicodeCMap legacy = new ToUnicodeCMap(stream(TO_UNICODE));
		assertEquals("AfiX", legacy.decodeBytes(bytes(0x01, 0x02, 0x20)));

		// A bfchar destination that is a number instead of a hex string makes the constructor
		// throw.
		assertThrows(PDFException.class, () -> new CMap(stream("1 beginbfchar <01> 5 endbfchar"), false));
	}

	@Test
	void compositeFontReadsCidCodesWidthsAndText() throws PDFException {
		PdfDictionary cidFont = font("CIDFontType2", "Foo");
		cidFont.put("DW", num(1000));
		// CID 3 has width 400 from the list form. CIDs 5 and 6 have 800 from the range form. Every
		// other CID uses DW 1000.
		cidFont.put("W", array(num(3), array(num(400)), num(5), num(6), num(800)));
		PdfDictionary type0 = font("Type0", "Foo-Identity-H");
		type0.put("Encoding", new PdfName("Identity-H"));
		type0.put("DescendantFonts", array(cidFont));
		type0.put("ToUnicode", stream("begincmap 2 beginbfchar <0003> <0048> <0005> <0069> endbfchar endcmap"));

		FontBase f = new FontFactory().createFont(type0, 10f);
		// Identity-H reads two-byte codes, so the six bytes give CIDs 3, 5 and 7.
		GlyphCodes codes = f.decodeCodes(bytes(0, 3, 0, 5, 0, 7));
		assertEquals(3, codes.size());
		assertEquals(5, codes.getCode(1));
		// CID 7 has no ToUnicode entry and adds no text, which leaves "Hi".
		assertEquals("Hi", codes.getText());
		GlyphRun run = f.getGlyphBounds(new char[] { 0, 3, 0, 5, 0, 7 }, null);
		// At size 10: CID 3 is 400, giving 4.0. CID 5 is 800, giving 8.0. CID 7 falls back to DW
		// 1000, giving 10.0.
		assertEquals(4.0, run.getGlyphAdvance(0), 1e-9);
		assertEquals(8.0, run.getGlyphAdvance(1), 1e-9);
		assertEquals(10.0, run.getGlyphAdvance(2), 1e-9);
		// The sub-run of the second glyph keeps its code in the font's two-byte form.
		assertArrayEquals(bytes(0, 5), run.subRun(1, 1).getEncoded());

		// an embedded CMap: one-byte codes, CIDs from a cidrange
		PdfDictionary embedded = font("Type0", "Bar");
		embedded.put("Encoding", stream("begincmap /WMode 1 def 1 begincodespacerange <00> <FF> endcodespacerange "
				+ "1 begincidrange <20> <7E> 3 endcidrange endcmap"));
		embedded.put("DescendantFonts", array(cidFont));
		FontBase vertical = new FontFactory().createFont(embedded, 1f);
		GlyphCodes cids = vertical.decodeCodes(bytes(0x20, 0x22));
		assertEquals(3, cids.getCode(0));
		assertEquals(5, cids.getCode(1));
		assertTrue(vertical.isVertical());

		// a predefined UTF-16 CMap that is not bundled: the codes are two-byte Unicode
		PdfDictionary ucs2 = font("Type0", "MS-Mincho");
		ucs2.put("Encoding", new PdfName("UniJIS-UCS2-H"));
		ucs2.put("DescendantFonts", array(cidFont));
		// The CMap is not bundled, so each pair of bytes is taken as a UTF-16 code unit: 0x65e5
		// and 0x672c.
		assertEquals("\u65e5\u672c", new FontFactory().createFont(ucs2, 1f).decodeCodes(bytes(0x65, 0xe5, 0x67, 0x2c)).getText());

		PdfDictionary broken = font("Type0", "Baz");
		broken.put("Encoding", new PdfName("Identity-H"));
		// A Type0 font without /DescendantFonts is rejected with a PDFException.
		assertThrows(PDFException.class, () -> new FontFactory().createFont(broken, 1f));
	}

	@Test
	void type3FontRunsGlyphProceduresInGlyphSpace() throws PDFException {
		PDFStream square = stream("0 0 100 100 re f");
		PdfDictionary charProcs = new PdfDictionary();
		charProcs.put("square", square);
		PdfDictionary encoding = new PdfDictionary();
		encoding.put("Differences", array(num(65), new PdfName("square")));
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font"));
		dict.put("Subtype", new PdfName("Type3"));
		dict.put("FontMatrix", array(new com.solvalio.pdf.objects.PdfReal(0.01), num(0), num(0), new com.solvalio.pdf.objects.PdfReal(0.01), num(0), num(0)));
		dict.put("CharProcs", charProcs);
		dict.put("Encoding", encoding);
		dict.put("FirstChar", num(65));
		dict.put("Widths", array(num(50)));

		FontBase f = new FontFactory().createFont(dict, 10f);
		// Width 50 glyph units times FontMatrix 0.01 times size 10 gives 5.0.
		assertEquals(5.0, f.getCharWidth('A'), 1e-9);

		List<AffineTransform> painted = new ArrayList<AffineTransform>();
		Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
		RenderContext rc = new RenderContext(g, new LayoutContext());
		// The painter stands in for running the glyph procedure. It checks that code 65 chose the
		// square procedure and records the transform in force for each glyph.
		rc.setGlyphPainter((proc, resources, graphics) -> {
			assertTrue(proc == square);
			painted.add(graphics.getTransform());
		});
		double advance = f.drawText("AA".toCharArray(), rc, null, null);
		// Two glyphs of width 5.0 each give an advance of 10.0.
		assertEquals(10.0, advance, 1e-9);
		assertEquals(2, painted.size());
		// glyph space: size 10 times the font matrix 0.01, the second glyph one width further
		assertEquals(0.1, painted.get(0).getScaleX(), 1e-9);
		assertEquals(5.0, painted.get(1).getTranslateX(), 1e-9);
		// drawText puts the caller's transform back after painting, so the graphics end at
		// identity as they began.
		assertEquals(new AffineTransform(), g.getTransform());
	}

	/**
	 * Big-endian reads, as sfnt data is stored: u16 reads two bytes and u32 reads four.
	 */
	private static int u16(byte[] b, int at) {
		return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
	}

	private static int u32(byte[] b, int at) {
		return (u16(b, at) << 16) | u16(b, at + 2);
	}

	@Test
	void embeddedTrueTypeWithoutNameTableGetsOne() {
		// an sfnt with two tables, 'glyf' (5 bytes) and 'head' (4 bytes), and no 'name'
		byte[] font = bytes(0, 1, 0, 0, 0, 2, 0, 32, 0, 1, 0, 0,
				'g', 'l', 'y', 'f', 0, 0, 0, 0, 0, 0, 0, 44, 0, 0, 0, 5,
				'h', 'e', 'a', 'd', 0, 0, 0, 0, 0, 0, 0, 52, 0, 0, 0, 4,
				1, 2, 3, 4, 5, 0, 0, 0, 9, 8, 7, 6);
		byte[] fixed = FontFactory.withNameTable(font, "ABCDEF+Subset");
		// The table count sits at offset 4 of the header, and it grows from 2 to 3.
		assertEquals(3, u16(fixed, 4));
		String[] tags = new String[3];
		for (int i = 0; i < 3; i++)
			tags[i] = new String(fixed, 12 + 16 * i, 4, StandardCharsets.ISO_8859_1);
		assertArrayEquals(new String[] { "glyf", "head", "name" }, tags);
		// A record's offset field is at +8 within it. The glyf bytes must still be found where the
		// new directory points.
		int glyf = u32(fixed, 12 + 8);
		assertArrayEquals(bytes(1, 2, 3, 4, 5), java.util.Arrays.copyOfRange(fixed, glyf, glyf + 5));
		int name = u32(fixed, 12 + 32 + 8);
		// In the name table, the record count is at +2 and the offset of the string storage at +4.
		// Records begin at +6 and are 12 bytes each.
		int count = u16(fixed, name + 2);
		int strings = name + u16(fixed, name + 4);
		assertEquals(3, count);
		// the full name (name ID 4), as UTF-16BE, without the subset prefix
		assertEquals(4, u16(fixed, name + 6 + 12 + 6));
		int length = u16(fixed, name + 6 + 12 + 8);
		assertEquals("Subset", new String(fixed, strings, length, StandardCharsets.UTF_16BE));

		// A font that already has a name table is returned as the same array, not a copy.
		assertTrue(FontFactory.withNameTable(fixed, "Other") == fixed);
	}

	@Test
	void embeddedType1WithoutEncodingUsesItsBuiltInOne() throws PDFException {
		String clear = "%!PS-AdobeFont-1.0: CMSY10\n/FontName /CMSY10 def\n/Encoding 256 array\n"
				+ "0 1 255 {1 index exch /.notdef put} for\ndup 0 /minus put\ndup 65 /A put\nreadonly def\ncurrentfile eexec\n";
		PDFStream program = stream(clear);
		// Length1 marks how long the clear-text part of the program is.
		program.put("Length1", num(clear.length()));
		PdfDictionary descriptor = new PdfDictionary();
		descriptor.put("FontName", new PdfName("CMSY10"));
		descriptor.put("Flags", num(4));
		descriptor.put("FontFile", program);
		PdfDictionary dict = font("Type1", "CMSY10");
		dict.put("FontDescriptor", descriptor);

		FontBase f = new FontFactory().createFont(dict, 1f);
		// The encoding is taken from the program itself: code 0 is minus, U+2212, and 65 is A.
		assertEquals("\u2212A", f.decodeCodes(bytes(0, 65)).getText());
		// the program is not one the JDK can read: a JDK font stands in
		assertFalse(f.isEmbedded());
	}

	@Test
	void embeddedCffProgramGivesTheOutlines() throws PDFException {
		// a CFF program (FontFile3 /Type1C) with one glyph, "A": the box (100,0)-(500,700)
		String hex = "010004010001010108546573744346460001010112f81b02ef8bf888f95005bf0f8be012c21100010101085465737443"
				+ "46460000000022000201010d19f8ecef16f824f950fc24060ef8ecef16f824f950fc24060e";
		byte[] cff = new byte[hex.length() / 2];
		for (int i = 0; i < cff.length; i++)
			cff[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		PDFStream program = new PDFStream();
		program.setData(cff);
		program.put("Subtype", new PdfName("Type1C"));
		PdfDictionary descriptor = new PdfDictionary();
		descriptor.put("FontName", new PdfName("ABCDEF+TestCFF"));
		descriptor.put("Flags", num(32));
		descriptor.put("FontFile3", program);
		PdfDictionary dict = font("Type1", "ABCDEF+TestCFF");
		dict.put("Encoding", new PdfName("WinAnsiEncoding"));
		dict.put("FirstChar", num(65));
		dict.put("Widths", array(num(600)));
		dict.put("FontDescriptor", descriptor);

		FontBase f = new FontFactory().createFont(dict, 10f);
		assertTrue(f.isEmbedded());
		java.awt.geom.Rectangle2D box = f.getGlyphOutline('A').getBounds2D();
		// The glyph box, scaled by size 10 over 1000 units, runs from x 1.0 to 5.0 and from y 0 to
		// 7.0.
		assertEquals(1.0, box.getMinX(), 1e-6);
		assertEquals(7.0, box.getMaxY(), 1e-6);

		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 20, 20);
		g.setColor(java.awt.Color.BLACK);
		// text space with y upwards, the baseline at y = 15
		g.transform(new AffineTransform(1, 0, 0, -1, 0, 15));
		double advance = f.drawText("AA".toCharArray(), new RenderContext(g, new LayoutContext()), null, null);
		// Widths give 600, so each A advances 6.0 at size 10. The first glyph covers x 1 to 5 and
		// the second 7 to 11.
		assertEquals(12.0, advance, 1e-9);
		assertEquals(0x000000, image.getRGB(3, 12) & 0xffffff);
		assertEquals(0x000000, image.getRGB(9, 12) & 0xffffff);
		assertEquals(0xffffff, image.getRGB(6, 12) & 0xffffff);
		// Row 12 is 3 above the baseline, inside both glyphs at x 3 and x 9, and in the gap at x
		// 6. Row 5 is 10 above the baseline, over the glyph's top of 7.
		assertEquals(0xffffff, image.getRGB(3, 5) & 0xffffff);
	}

	@Test
	void compositeFontWithoutToUnicodeTakesTheTextFromTheTrueTypeCmap() throws PDFException {
		// an sfnt holding only a cmap: (3,1) format 4, 'A'-'C' on glyphs 10-12 (delta -55)
		byte[] font = bytes(0, 1, 0, 0, 0, 1, 0, 16, 0, 0, 0, 0,
				'c', 'm', 'a', 'p', 0, 0, 0, 0, 0, 0, 0, 28, 0, 0, 0, 44,
				0, 0, 0, 1, 0, 3, 0, 1, 0, 0, 0, 12,
				0, 4, 0, 32, 0, 0, 0, 4, 0, 4, 0, 1, 0, 0,
				0, 0x43, 0xff, 0xff, 0, 0,
				0, 0x41, 0xff, 0xff,
				0xff, 0xc9, 0, 1,
				0, 0, 0, 0);
		PDFStream program = new PDFStream();
		program.setData(font);
		PdfDictionary descriptor = new PdfDictionary();
		descriptor.put("FontName", new PdfName("Foo"));
		descriptor.put("Flags", num(4));
		descriptor.put("FontFile2", program);
		PdfDictionary cidFont = font("CIDFontType2", "Foo");
		cidFont.put("FontDescriptor", descriptor);
		PdfDictionary type0 = font("Type0", "Foo");
		type0.put("Encoding", new PdfName("Identity-H"));
		type0.put("DescendantFonts", array(cidFont));

		FontBase f = new FontFactory().createFont(type0, 1f);
		GlyphCodes codes = f.decodeCodes(bytes(0, 11, 0, 12, 0, 99));
		// With no ToUnicode, the text comes from the embedded cmap run backwards: glyph 11 gives B
		// and glyph 12 gives C. Glyph 99 has no entry, so it adds no text and its own text is
		// null.
		assertEquals("BC", codes.getText());
		assertNull(codes.getText(2));
	}
}
