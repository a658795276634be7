/*
 * Checks how StandardFont measures, describes and writes out one of the standard fonts. Widths
 * come from the given metrics first. Without metrics, they come from the program found under the
 * resource path. Without either, they come from the descriptor's /MissingWidth. Names give the
 * family, and the font dictionary leaves out /Encoding for Symbol and Dingbats.
 */
package com.solvalio.pdfViewer.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solvalio.font.metrics.FontMetrics;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.encoding.SimpleEncoding;
import com.solvalio.pdfViewer.encoding.WinAnsiEncoding;

import java.awt.Font;

import org.junit.jupiter.api.Test;

public class StandardFontTest {
	/**
	 * The resource path leads to nothing, so loadProgram gives null and no program widths exist.
	 */
	private static StandardFont helvetica() {
		// no program under this resource, so the AWT font draws
		return new StandardFont("helvetica", "Helvetica", "/no/such/Helvetica.pfb", new Font(Font.SANS_SERIF, Font.PLAIN, 1), null);
	}

	@Test
	public void measuresTextByTheStandardMetrics() {
		FontMetrics metrics = new FontMetrics();
		metrics.widths = new int[256];
		metrics.widths['A'] = 667;
		metrics.widths['V'] = 667;
		metrics.widths[' '] = 278;

		FontGlyphs run = helvetica().createRun(10, metrics, null, new SimpleEncoding(WinAnsiEncoding.getInstance(), null));

		// A, space and V give 667 + 278 + 667 = 1612 thousandths, times size 10, which is 16.12.
		assertEquals(16.12, run.measureChars("A V".toCharArray(), null), 1e-9);
		assertNull(helvetica().loadProgram());
	}

	@Test
	public void programOfTheResourceGivesTheWidthsUnlessMetricsAreGiven() {
		// a TrueType program made for this test: 'A' advances 600, 'B' 400 (of 1000)
		StandardFont font = new StandardFont("helvetica", "Helvetica", "/com/solvalio/pdfViewer/font/StandardFontTest.ttf", new Font(Font.SANS_SERIF, Font.PLAIN, 1), null);
		assertEquals("FbTest", font.loadProgram().getFontName());

		FontGlyphs own = font.createRun(10, null, null, new SimpleEncoding(WinAnsiEncoding.getInstance(), null));
		// Without metrics, the program's widths apply: 600 + 400 thousandths at size 10 give 10.0.
		assertEquals(10.0, own.measureChars("AB".toCharArray(), null), 1e-9);

		FontMetrics metrics = new FontMetrics();
		metrics.widths = new int[256];
		metrics.widths['A'] = 667;
		metrics.widths['B'] = 667;
		FontGlyphs given = font.createRun(10, metrics, null, new SimpleEncoding(WinAnsiEncoding.getInstance(), null));
		// Given metrics win over the program: 667 + 667 thousandths at size 10 give 13.34.
		assertEquals(13.34, given.measureChars("AB".toCharArray(), null), 1e-9);
	}

	@Test
	public void descriptorMissingWidthStandsForAbsentMetrics() throws Exception {
		PdfDictionary fd = new PdfDictionary();
		fd.put("FontName", new PdfName("Helvetica"));
		fd.put("MissingWidth", new PdfInteger(500));

		FontGlyphs run = helvetica().createRun(12, null, new FontDescriptor(fd), new SimpleEncoding(WinAnsiEncoding.getInstance(), null));

		// With neither metrics nor a program, each glyph takes MissingWidth 500, so two glyphs at
		// size 12 give 12.0.
		assertEquals(12.0, run.measureChars("AB".toCharArray(), null), 1e-9);
	}

	@Test
	public void familyIsTheBaseFontWithoutItsStyle() {
		// The family comes from the first argument with its style part after the hyphen dropped,
		// not from the second argument. The first letter becomes upper case.
		assertEquals("Times", new StandardFont("times-roman", "Times New Roman", null, null, null).getFamilyName());
		assertEquals("Times", new StandardFont("times-bolditalic", null, null, null, null).getFamilyName());
		assertEquals("Courier", new StandardFont("courier-boldoblique", null, null, null, null).getFamilyName());
		assertEquals("ZapfDingbats", new StandardFont("zapfdingbats", "Zapf Dingbats", null, null, null).getFamilyName());
	}

	@Test
	public void symbolAndDingbatsGetNoEncodingEntry() throws Exception {
		StandardFont symbol = new StandardFont("symbol", "Symbol", "/no/such/Symbol.pfb", new Font(Font.SERIF, Font.PLAIN, 1), null);
		// Symbol uses its own built-in encoding, so no /Encoding is written. Helvetica gets
		// WinAnsiEncoding.
		assertNull(symbol.toPdfDictionary().get("Encoding"));
		assertEquals("Symbol", symbol.toPdfDictionary().get("BaseFont").getValue());

		PdfDictionary dict = helvetica().toPdfDictionary();
		assertEquals("WinAnsiEncoding", dict.get("Encoding").getValue());
		assertEquals("Helvetica", helvetica().getPdfBaseFont());
	}
}
