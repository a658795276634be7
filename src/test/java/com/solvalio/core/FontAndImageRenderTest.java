/*
 * Builds one-page PDFs in memory, renders them through PDFCore at 72 dpi, and samples single
 * pixels to check where a Type 3 font, an embedded TrueType font, a CID font and two image filters
 * put their marks. Each test starts from the four fixed objects of page, adds its font or image
 * objects from number 5 up, and passes the result to render. The two DejaVu-based font tests share
 * the descriptor and the assertTwoHs checks. The two image tests share assertImagePlaced, which
 * fixes the placement and checks both image halves and the blank page around them.
 */
package com.solvalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solvalio.jbig2.encoder.Jbig2Writer;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Pages drawn with a Type 3 font, an embedded TrueType font, a CID font, a JPEG 2000 and a JBIG2
 * image: their glyphs and pixels come out where the page puts them (200 x 100 points at 72 dpi, so
 * a point is a pixel and y is 100 minus the page's y).
 */
public class FontAndImageRenderTest {
	/**
	 * Both tests that embed this file are skipped through assumeTrue, rather than failed, when it
	 * is absent.
	 */
	private static final Path TTF = Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	private static String stream(String entries, byte[] data) {
		// ISO-8859-1 maps every byte to exactly one char, so /Length, which counts bytes, also
		// counts the chars of the stream body, binary font and image data included.
		return "<< " + entries + " /Length " + data.length + " >>\nstream\n" + new String(data, StandardCharsets.ISO_8859_1) + "\nendstream";
	}

	private static MiniPdf page(String resources, String content) {
		// Objects 1 to 4 are always the catalog, the page tree, a 200 x 100 page and its content
		// stream. The resources text is pasted in verbatim, so it must be a complete dictionary.
		return new MiniPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>").obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Resources " + resources + " /Contents 4 0 R >>")
				.obj(4, stream("", content.getBytes(StandardCharsets.ISO_8859_1)));
	}

	private static BufferedImage render(MiniPdf pdf) throws Exception {
		// Page index 0 at 72 dpi makes one point one pixel.
		return new PDFCore(new ByteArrayInputStream(pdf.bytes()), null).getIPage(0).renderPage(72);
	}

	private static boolean dark(BufferedImage image, int x, int y) {
		// Only the lowest (blue) byte is read: black gives about 0 and white 255, so 128 separates
		// the two.
		return (image.getRGB(x, y) & 0xff) < 128;
	}

	@Test
	public void type3GlyphProceduresPaintAtTheTextPosition() throws Exception {
		// glyph "a" is a 1000 x 1000 unit square, 1500 units wide: at 20 points, 20 x 20 pixels every 30
		BufferedImage image = render(page("<< /Font << /F1 5 0 R >> >>", "BT /F1 20 Tf 50 40 Td (aa) Tj ET")
				.obj(5, "<< /Type /Font /Subtype /Type3 /FontBBox [0 0 1000 1000] /FontMatrix [0.001 0 0 0.001 0 0] /CharProcs << /sq 6 0 R >>"
						+ " /Encoding << /Type /Encoding /Differences [97 /sq] >> /FirstChar 97 /LastChar 97 /Widths [1500] >>")
				.obj(6, stream("", "1000 0 0 0 1000 1000 d1 0 0 1000 1000 re f".getBytes(StandardCharsets.ISO_8859_1))));
		// Td puts the first square at x 50 to 70 and page y 40 to 60, which is image rows 40 to
		// 60. The second square starts 30 further on, at x 80 to 100, so these points sit just
		// inside the corners and edges of each square.
		assertEquals(true, dark(image, 51, 41) && dark(image, 69, 59) && dark(image, 81, 50) && dark(image, 99, 50));
		// Points in the 70 to 80 gap, two rows below the baseline, and just past the second square
		// must stay white.
		assertEquals(false, dark(image, 75, 50) || dark(image, 60, 62) || dark(image, 101, 50));
	}

	/**
	 * "HH" at 60 points from (20, 30), drawn with the machine's DejaVu Sans embedded: each H has
	 * its stems at 6 to 12 and 33 to 39 pixels after its origin, 45 pixels apart. The font is
	 * named Courier, whose H stands elsewhere, so only the embedded program draws them there.
	 */
	private static void assertTwoHs(BufferedImage image) {
		// The second origin is 20 + 45, since a width of 752 at 60 points advances 45.12 pixels.
		for (int origin : new int[] { 20, 65 }) {
			// Rows 35 and 65 lie inside the height of the H: at origin + 9 and origin + 36 they
			// fall on its stems, and at row 48 origin + 20 falls on the crossbar.
			assertEquals(true, dark(image, origin + 9, 35) && dark(image, origin + 36, 65) && dark(image, origin + 20, 48), "H at " + origin);
			// Between the stems, above and below the crossbar, must stay white.
			assertEquals(false, dark(image, origin + 20, 35) || dark(image, origin + 20, 65), "H at " + origin);
		}
		// Right of the second H, which ends near x 110, and below the baseline at row 70.
		assertEquals(false, dark(image, 150, 50) || dark(image, 40, 80));
	}

	private static String descriptor() {
		// FontFile2 points at object 7, which each test fills with the DejaVu bytes.
		return "<< /Type /FontDescriptor /FontName /Courier /Flags 32 /FontBBox [-1021 -463 1793 1232] /ItalicAngle 0 /Ascent 928"
				+ " /Descent -236 /CapHeight 729 /StemV 80 /FontFile2 7 0 R >>";
	}

	@Test
	public void embeddedTrueTypeGlyphsAreDrawnFromTheEmbeddedProgram() throws Exception {
		assumeTrue(Files.exists(TTF), "needs a TrueType font on the machine");
		byte[] ttf = Files.readAllBytes(TTF);
		// WinAnsiEncoding maps byte 72 to H.
		assertTwoHs(render(page("<< /Font << /F1 5 0 R >> >>", "BT /F1 60 Tf 20 30 Td (HH) Tj ET")
				.obj(5, "<< /Type /Font /Subtype /TrueType /BaseFont /Courier /FirstChar 72 /LastChar 72 /Widths [752] /FontDescriptor 6 0 R"
						+ " /Encoding /WinAnsiEncoding >>")
				.obj(6, descriptor()).obj(7, stream("/Length1 " + ttf.length, ttf))));
	}

	@Test
	public void cidFontShowsTwoByteGlyphIds() throws Exception {
		assumeTrue(Files.exists(TTF), "needs a TrueType font on the machine");
		byte[] ttf = Files.readAllBytes(TTF);
		// AWT reads the same font bytes to find the glyph id of H. With Identity-H and CIDToGIDMap
		// /Identity, each two-byte code is used directly as that glyph id.
		int gid = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(ttf))
				.createGlyphVector(new FontRenderContext(null, false, false), "H").getGlyphCode(0);
		// %04X writes each glyph id as one four-digit hex code. The /W entry gives that id the
		// width 752, as in the TrueType test, so assertTwoHs holds unchanged.
		assertTwoHs(render(page("<< /Font << /F1 5 0 R >> >>", String.format("BT /F1 60 Tf 20 30 Td <%04X%04X> Tj ET", gid, gid))
				.obj(5, "<< /Type /Font /Subtype /Type0 /BaseFont /Courier /Encoding /Identity-H /DescendantFonts [8 0 R] >>")
				.obj(8, "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Courier /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity)"
						+ " /Supplement 0 >> /FontDescriptor 6 0 R /DW 1000 /W [" + gid + " [752]] /CIDToGIDMap /Identity >>")
				.obj(6, descriptor()).obj(7, stream("/Length1 " + ttf.length, ttf))));
	}

	/**
	 * A 40 x 20 image, black on its left half when leftBlack, else on its right half, drawn 80 x 40
	 * points at (100, 10) of the page: from x 100 to 180 and y 50 to 90 of the image.
	 */
	private static void assertImagePlaced(String filter, int bits, byte[] data, boolean leftBlack) throws Exception {
		// The cm matrix maps the unit square to x 100 to 180 and page y 10 to 50, which is image
		// rows 50 to 90. A depth of 1 bit selects DeviceGray, and any other depth selects
		// DeviceRGB.
		BufferedImage image = render(page("<< /XObject << /Im1 5 0 R >> >>", "q 80 0 0 40 100 10 cm /Im1 Do Q")
				.obj(5, stream("/Type /XObject /Subtype /Image /Width 40 /Height 20 /BitsPerComponent " + bits + " /ColorSpace /"
						+ (bits == 1 ? "DeviceGray" : "DeviceRGB") + " /Filter /" + filter, data)));
		// Both points lie inside the left half, x 100 to 140.
		assertEquals(leftBlack, dark(image, 102, 52) && dark(image, 138, 88));
		// Both points lie inside the right half, x 140 to 180.
		assertEquals(!leftBlack, dark(image, 142, 52) && dark(image, 178, 88));
		// Each point lies two pixels outside one edge of the placed image.
		assertEquals(false, dark(image, 98, 70) || dark(image, 182, 70) || dark(image, 140, 48) || dark(image, 140, 92));
	}

	/**
	 * x is the left edge of the 20-pixel black half: 0 blackens the left half, 20 the right.
	 */
	private static BufferedImage halfBlack(int type, int x) {
		BufferedImage src = new BufferedImage(40, 20, type);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 20);
		g.setColor(Color.BLACK);
		g.fillRect(x, 0, 20, 20);
		g.dispose();
		return src;
	}

	@Test
	public void jpeg2000ImageIsDecodedIntoItsPlace() throws Exception {
		ByteArrayOutputStream jpx = new ByteArrayOutputStream();
		// ImageIO.write returns false when no jpeg2000 writer is installed, so a missing writer
		// fails this test rather than skipping it.
		assertEquals(true, ImageIO.write(halfBlack(BufferedImage.TYPE_3BYTE_BGR, 0), "jpeg2000", jpx));
		assertImagePlaced("JPXDecode", 8, jpx.toByteArray(), true);
	}

	@Test
	public void jbig2ImageIsDecodedIntoItsPlace() throws Exception {
		ByteArrayOutputStream jbig2 = new ByteArrayOutputStream();
		Jbig2Writer.writeImage(jbig2, halfBlack(BufferedImage.TYPE_BYTE_BINARY, 20), 72, 72, true, false);
		// halfBlack was given 20, so the right half is black and leftBlack is false.
		assertImagePlaced("JBIG2Decode", 1, jbig2.toByteArray(), false);
	}
}
