/*
 * Tests text extraction by building small PDFs in memory and reading them back through
 * TextExtractor from a path, a URL, a stream or a byte array. makePdf lays out the objects as
 * catalog, page tree, font, then a page and content pair per page, and write numbers them from 1
 * and records each object's byte offset for the cross-reference table. The checks cover page and
 * line text, selection by area and by cursors, and search with positions. They also cover layout
 * under kerning, composite fonts, rotation, forms and saved graphics states, the evaluation-mode
 * token replacement, permissions and broken input.
 */
package com.solvalio.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.TextPosition;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text extraction from small PDFs written by the test, their text in Helvetica (a standard font,
 * so no font program is embedded). Page space: points from the top left of the page, y down.
 * The tests run in the evaluation mode (no licence key).
 */
public class TextExtractorTest {

	/** A 612 x 792 page with two lines at 12 points: baselines at y = 720 and 700 (PDF space). */
	private static final String TWO_LINES = "BT /F1 12 Tf 72 720 Td (Hello World) Tj 0 -20 Td (Second line of text) Tj ET";

	/**
	 * A PDF of one page per content stream, every page using Helvetica as /F1 (WinAnsi).
	 */
	static byte[] makePdf(String pageExtras, String... contents) {
		// Entry i becomes object i + 1, so the order of the adds fixes the object numbers that the
		// references below use.
		List<String> objects = new ArrayList<String>();
		int n = contents.length;
		// 1 catalog, 2 pages, 3 font, then a page and its content for each page
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		// Page i is object 4 + 2i and its content is 5 + 2i: two pages give kids 4 and 6, with
		// contents 5 and 7.
		for (int i = 0; i < n; i++)
			kids.append(4 + 2 * i).append(" 0 R ");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int i = 0; i < n; i++) {
			// pageExtras goes into every page dictionary as it stands, for example "/Rotate 90";
			// an empty string adds nothing.
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] " + pageExtras
					+ " /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
			// With ISO-8859-1 each char is one byte, so /Length is the stream's byte count,
			// matching the charset that write encodes with.
			byte[] data = contents[i].getBytes(StandardCharsets.ISO_8859_1);
			objects.add("<< /Length " + data.length + " >>\nstream\n" + contents[i] + "\nendstream");
		}
		return write(objects);
	}

	/**
	 * A PDF file of these objects, numbered from 1; the first is the catalog.
	 */
	static byte[] write(List<String> objects) {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			// The builder's char count equals the byte offset, because the final encoding maps
			// each char to one byte.
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		// The subsection starts at object 0, the head of the free list, so it has size + 1
		// entries; each entry line is 20 bytes, ending in a space and a newline.
		pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			pdf.append(String.format("%010d 00000 n \n", offset));
		// /Size counts object 0 as well; startxref gives the offset of the xref keyword, taken
		// before the table was appended.
		pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static TextExtractor open(byte[] pdf) throws Exception {
		return new TextExtractor(new ByteArrayInputStream(pdf), null);
	}

	@Test
	public void pageTextFromAFile(@TempDir File dir) throws Exception {
		File file = new File(dir, "two-pages.pdf");
		FileOutputStream out = new FileOutputStream(file);
		// Two pages: TWO_LINES, then one 10-point line.
		out.write(makePdf("", TWO_LINES, "BT /F1 10 Tf 100 500 Td (Page two) Tj ET"));
		out.close();

		TextExtractor extractor = new TextExtractor(file.getAbsolutePath(), null);
		assertEquals(2, extractor.getPageCount());
		assertEquals("two-pages.pdf", extractor.getFileName());

		String text = extractor.getPageText(0);
		// \R matches any line-break sequence, so the split doesn't depend on which separator
		// getPageText puts between lines.
		String[] lines = text.split("\\R");
		assertEquals("Hello World", lines[0]);
		assertEquals("Second line of text", lines[1]);
		assertEquals(2, lines.length);

		// Pages are joined by a single newline, and the line count adds two lines from page one
		// and one from page two.
		assertEquals(text + "\n" + extractor.getPageText(1), extractor.getAllText());
		assertEquals(3, extractor.getAllLines().size());
		extractor.close2();

		// the same file through a URL and through a stream
		assertEquals(text, new TextExtractor(file.toURI().toURL(), null).getPageText(0));
		assertEquals(text, new TextExtractor(new FileInputStream(file), null).getPageText(0));
		// readDocumentInfo is static and gives the page count straight from a stream.
		assertEquals(2, TextExtractor.readDocumentInfo(new FileInputStream(file), null).getPageCount());
	}

	@Test
	public void textInAnArea() throws Exception {
		// Area rectangles are in page space with y pointing down, so the first baseline at 720
		// sits at 792 - 720 = 72.
		TextExtractor extractor = open(makePdf("", TWO_LINES));
		// The first line stands between y = 72 - 8.6 and 72 + 2.5 in page space (its baseline at
		// 72, Helvetica's ascent and descent at 12 points).
		assertEquals("Hello World", extractor.getTextInArea2(0, new Rectangle2D.Double(60, 55, 200, 20)));
		// Only the word "World": it starts at 72 + 12 * (Hello + space) = 72 + 12 * 2.556.
		assertEquals("World", extractor.getTextInArea2(0, new Rectangle2D.Double(105, 55, 100, 20)));
		// Both lines
		assertEquals("Hello World\nSecond line of text", extractor.getTextInArea2(0, new Rectangle2D.Double(0, 0, 612, 200)));
		// An empty area gives null
		assertNull(extractor.getTextInArea2(0, new Rectangle2D.Double(300, 400, 50, 50)));
	}

	@Test
	public void searchFindsAWordWithItsPosition() throws Exception {
		TextExtractor extractor = open(makePdf("", TWO_LINES));
		Vector<TextPosition> found = extractor.findText2(0, "world");
		assertEquals(1, found.size());
		TextPosition pos = found.get(0);
		assertEquals("World", pos.getText());

		// Helvetica widths: H 722, e 556, l 222, o 556, space 278, W 944, r 333, d 556
		double start = 72 + 12 * (722 + 556 + 222 + 222 + 556 + 278) / 1000.0;
		// "Hello " is 2556 units, or 30.672 points at size 12, so "World" starts at 102.672; its
		// 2611 units make 31.332 points, ending near 134.00.
		double width = 12 * (944 + 556 + 333 + 222 + 556) / 1000.0;
		Rectangle2D bounds = pos.getEnclosingShape().getBounds2D();
		assertEquals(start, bounds.getMinX(), 0.01);
		assertEquals(start + width, bounds.getMaxX(), 0.01);
		// baseline at 792 - 720 = 72; Helvetica's ascent (718) above it, descent (207) below
		assertEquals(72 - 12 * 0.718, bounds.getMinY(), 0.01);
		assertEquals(72 + 12 * 0.207, bounds.getMaxY(), 0.01);
		// One point for each corner of the word's box.
		assertEquals(4, pos.getQuadrilateral().length);
	}

	@Test
	public void searchOptions() throws Exception {
		TextExtractor extractor = open(makePdf("", "BT /F1 12 Tf 72 720 Td (Line lines LINE) Tj ET"));
		// "Line", "lines" and "LINE" all match here, so findText2 ignores case and matches inside
		// words.
		assertEquals(3, extractor.findText2(0, "line").size());
		// Going by these counts, the first flag makes the match case-sensitive ("Line" only) and
		// the second keeps whole words only ("Line" and "LINE", not "lines").
		assertEquals(1, extractor.findTextWithOptions(0, "Line", true, false).size());
		assertEquals(2, extractor.findTextWithOptions(0, "line", false, true).size());
		assertEquals(0, extractor.findTextWithOptions(0, "absent", false, false).size());
	}

	@Test
	public void wordsShownApartAreJoinedIntoALine() throws Exception {
		// Words placed one by one a space apart ("one" ends at 92.02), and TJ gaps of a word space
		// and of a kerning.
		String content = "BT /F1 12 Tf 72 720 Td [(Kerned)-300(gap)] TJ ET "
				+ "BT /F1 12 Tf 72 600 Td (one) Tj ET BT /F1 12 Tf 95.4 600 Td (two) Tj ET "
				+ "BT /F1 12 Tf 72 500 Td [(To)80(gether)] TJ ET";
		// A TJ number of -300 moves the next glyph 0.3 em right, 3.6 points, which reads as a
		// space; 80 moves it 0.96 points left, so "To" and "gether" join.
		TextExtractor extractor = open(makePdf("", content));
		Vector<String> lines = extractor.getPageLines(0);
		assertEquals("Kerned gap", lines.get(0));
		// "one" is 1668 units, ending at 72 + 20.016; the gap of about 3.38 points to 95.4 is
		// close to a space's 3.336, so a space goes in.
		assertEquals("one two", lines.get(1));
		assertEquals("Together", lines.get(2));
	}

	@Test
	public void gapsInACompositeFontAreSpaces() throws Exception {
		// Identity-H: "ab" and "cd" a TJ gap of 0.2 em apart; the space is code 3 (250 wide),
		// while code 0x20 is a CID 1000 wide.
		String content = "BT /F1 12 Tf 72 720 Td [<000A000B> -200 <000C000D>] TJ ET";
		String toUnicode = "begincmap 1 beginbfchar <0003> <0020> endbfchar 1 beginbfrange <000A> <000D> <0061> endbfrange endcmap";
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		// Object numbers here: page 3, Type0 font 4, CID font 5, ToUnicode 6, content 7.
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 7 0 R >>");
		objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /Foo /Encoding /Identity-H /DescendantFonts [5 0 R] /ToUnicode 6 0 R >>");
		// /W makes code 3 250 units wide and CIDs 10 to 13 500 each; any other CID takes /DW 1000.
		objects.add("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Foo /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> "
				+ "/DW 1000 /W [3 [250] 10 13 500] >>");
		objects.add("<< /Length " + toUnicode.length() + " >>\nstream\n" + toUnicode + "\nendstream");
		objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		// The -200 gap is 2.4 points, close to the 3-point width of the space glyph at size 12, so
		// it reads as a space; the bfrange maps codes A to D onto a to d.
		assertEquals("ab cd", open(write(objects)).getPageLines(0).get(0));
	}

	@Test
	public void textDrawnTwiceForBoldIsReadOnce() throws Exception {
		// The same word again half a point to the right, as fake bold is drawn
		String content = "BT /F1 12 Tf 72 720 Td (Bold) Tj ET BT /F1 12 Tf 72.5 720 Td (Bold) Tj ET";
		TextExtractor extractor = open(makePdf("", content));
		// trim allows for white space around the single line.
		assertEquals("Bold", extractor.getPageText(0).trim());
		// The copy half a point over counts as the same word, so search finds it once.
		assertEquals(1, extractor.findText2(0, "bold").size());
	}

	@Test
	public void textWithCursors() throws Exception {
		TextExtractor extractor = open(makePdf("", TWO_LINES));
		// From the middle of "W" (102.67 to 114.0) on the first line to the middle of the "e" of
		// "line" (128.02 to 134.69) on the second: a char counts when the middle third of it is in.
		String text = extractor.getTextWithCursors2(0, new Point2D.Double(110, 68), new Point2D.Double(133, 88));
		assertEquals("World\nSecond line", text);
		// The points given the other way round select the same; short of the middle of the "e" it
		// is left out.
		assertEquals(text, extractor.getTextWithCursors2(0, new Point2D.Double(133, 88), new Point2D.Double(110, 68)));
		// At x = 130 the cursor stops short of 130.25, where the middle third of the e (128.02 to
		// 134.69) begins, so the e is left out.
		assertEquals("World\nSecond lin", extractor.getTextWithCursors2(0, new Point2D.Double(110, 68), new Point2D.Double(130, 88)));
		// Below all the text there is none
		assertNull(extractor.getTextWithCursors2(0, new Point2D.Double(10, 500), new Point2D.Double(300, 600)));
	}

	@Test
	public void wordPositionsAndRotatedPage() throws Exception {
		TextExtractor extractor = open(makePdf("/Rotate 90", TWO_LINES));
		// The page is shown turned a quarter clockwise (792 wide): the lines run down the page, the
		// first at x = 720, the second left of it at x = 700.
		Vector<TextPosition> words = extractor.getTextPositions(0);
		// Six words across the two lines, whichever of them read DEMO.
		assertEquals(6, words.size());
		// in the evaluation mode some words, chosen at random, read DEMO
		for (TextPosition word : words)
			assertTrue(word.getText().matches("Hello|World|Second|line|of|text|DEMO"), word.getText());
		TextPosition hello = extractor.findText2(0, "Hello").get(0);
		Rectangle2D bounds = hello.getEnclosingShape().getBounds2D();
		// y = 72 .. 72 + width of "Hello"; x = 720 - descent .. 720 + ascent
		assertEquals(72, bounds.getMinY(), 0.01);
		// "Hello" is 2278 units, so it runs 27.336 points down the page from y = 72.
		assertEquals(72 + 12 * (722 + 556 + 222 + 222 + 556) / 1000.0, bounds.getMaxY(), 0.01);
		assertEquals(720 - 12 * 0.207, bounds.getMinX(), 0.01);
		assertEquals(720 + 12 * 0.718, bounds.getMaxX(), 0.01);
		// The angle is in radians: a quarter turn.
		assertEquals(Math.PI / 2, hello.getAngle(), 0.001);
	}

	@Test
	public void formsAndSavedStatesPlaceText() throws Exception {
		// Text drawn in a scaled graphics state, a line after the state is restored, and a form
		// drawn at (100, 100) with its matrix moving it 10 further right.
		String content = "q 2 0 0 2 0 0 cm BT /F1 6 Tf 36 360 Td (Scaled) Tj ET Q BT /F1 12 Tf 72 600 Td (Plain) Tj ET "
				+ "q 1 0 0 1 100 100 cm /Fm1 Do Q";
		String form = "BT /F1 12 Tf 0 0 Td (Inside) Tj ET";
		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [4 0 R] /Count 1 >>");
		// No /Encoding here, unlike in makePdf.
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> "
				+ "/XObject << /Fm1 6 0 R >> >> /Contents 5 0 R >>");
		objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		objects.add("<< /Type /XObject /Subtype /Form /BBox [0 0 200 50] /Matrix [1 0 0 1 10 0] "
				+ "/Resources << /Font << /F1 3 0 R >> >> /Length " + form.length() + " >>\nstream\n" + form + "\nendstream");
		TextExtractor extractor = open(write(objects));

		Vector<TextPosition> found = extractor.findText2(0, "Scaled");
		assertEquals(1, found.size());
		// The 6-point text at x = 36 under a scale of 2 lands at x = 72, drawn at an effective 12
		// points.
		assertEquals(72, found.get(0).getEnclosingShape().getBounds2D().getMinX(), 0.01);
		Vector<TextPosition> plain = extractor.findText2(0, "Plain");
		// Q restored the matrix from before the scale, so Plain sits on baseline 792 - 600 = 192
		// with a plain 12-point descent.
		assertEquals(792 - 600 + 12 * 0.207, plain.get(0).getEnclosingShape().getBounds2D().getMaxY(), 0.01);
		Vector<TextPosition> inside = extractor.findText2(0, "Inside");
		assertEquals(1, inside.size());
		Rectangle2D bounds = inside.get(0).getEnclosingShape().getBounds2D();
		// The form matrix then the cm shift place the form origin at 0 + 10 + 100 = 110 in x, with
		// its baseline at 100 in PDF space, 692 in page space.
		assertEquals(110, bounds.getMinX(), 0.01);
		assertEquals(792 - 100 + 12 * 0.207, bounds.getMaxY(), 0.01);
		// in reading order from the top
		assertEquals(Arrays.asList("Scaled", "Plain", "Inside"), extractor.getPageLines(0));
	}

	@Test
	public void evaluationModeReplacesThe25thToken() throws Exception {
		StringBuilder words = new StringBuilder();
		for (int i = 1; i <= 30; i++)
			words.append("w").append(i).append(' ');
		// Thirty words alternate with single spaces, so word k is token 2k - 1, and the 8-point
		// size keeps them on one line.
		TextExtractor extractor = open(makePdf("", "BT /F1 8 Tf 20 720 Td (" + words.toString().trim() + ") Tj ET"));
		String text = extractor.getPageText(0);
		// Delimiters count as tokens: the 25th token is the word w13, the 50th a space.
		assertTrue(text.contains("w12 DEMO w14"), text);
		assertFalse(text.contains("w13"));
		// Only the 25th token is replaced: the words after it, w25 included, come through
		// unchanged.
		assertTrue(text.contains("w24 w25 w26"));
		// The product name reports the evaluation mode too.
		assertTrue(TextExtractor.getProductName().endsWith("Demo Version"));
	}

	@Test
	public void extractionNotPermittedUntilTheOwnerPasswordIsGiven() throws Exception {
		// Encrypted (RC4, 128 bits) with an empty user password, owner password "owner", and no
		// text extraction permitted
		TextExtractor extractor = new TextExtractor(getClass().getResourceAsStream("no-text-extraction.pdf"), null);
		// Both whole-page and area extraction throw before any password is given.
		assertThrows(PDFPermissionException.class,
				() -> extractor.getPageText(0));
		assertThrows(PDFPermissionException.class,
				() -> extractor.getTextInArea2(0, new Rectangle2D.Double(0, 0, 612, 792)));
		// A wrong password returns false instead of throwing; the owner password then lets
		// extraction go ahead.
		assertFalse(extractor.authenticate("wrong"));
		assertTrue(extractor.authenticate("owner"));
		assertTrue(extractor.getPageText(0).startsWith("Hello World"));
	}

	@Test
	public void brokenInputIsAPDFException() {
		// Data that is not a PDF fails in the constructor already.
		assertThrows(PDFException.class,
				() -> open("not a pdf".getBytes(StandardCharsets.ISO_8859_1)));
		// Page indexes start at 0, so index 1 is past the only page.
		assertThrows(PDFException.class,
				() -> open(makePdf("", TWO_LINES)).getPageText(1));
	}
}
