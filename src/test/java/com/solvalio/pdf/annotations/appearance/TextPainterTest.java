package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The text of a free text written into its appearance in a font of the document.
 */
public class TextPainterTest {

	private static String stream(String data) {
		return "<< /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
	}

	/**
	 * The appearance made for a free text that shows the text in F1, a composite font of a one-page document.
	 */
	private static String appearance(Path dir, String shownText) throws Exception {
		// the font embeds no program: the characters it has are those of the system's DejaVu Sans
		assumeTrue(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").exists(), "needs the DejaVu fonts");
		// a composite font whose codes 0024 and 0025 show A and B
		String toUnicode = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /AB def\n"
				+ "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
				+ "2 beginbfchar <0024> <0041> <0025> <0042> endbfchar\n"
				+ "endcmap CMapName currentdict /CMap defineresource pop end end";
		MiniPdf pdf = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R"
						+ " /Resources << /Font << /F1 5 0 R >> >> >>")
				.obj(4, stream("BT /F1 12 Tf 10 10 Td <00240025> Tj ET"))
				.obj(5, "<< /Type /Font /Subtype /Type0 /BaseFont /DejaVuSans /Encoding /Identity-H"
						+ " /DescendantFonts [6 0 R] /ToUnicode 8 0 R >>")
				.obj(6, "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /DejaVuSans /FontDescriptor 7 0 R /DW 600"
						+ " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> >>")
				.obj(7, "<< /Type /FontDescriptor /FontName /DejaVuSans /FontFamily (DejaVu Sans) /Flags 32"
						+ " /FontBBox [0 -200 1000 900] /ItalicAngle 0 /Ascent 900 /Descent -200 /CapHeight 700 /StemV 80 >>")
				.obj(8, stream(toUnicode));
		Path file = dir.resolve("ab.pdf");
		Files.write(file, pdf.bytes());
		PdfResources doc = new PdfResources(file.toString(), null);
		FreeTextAnnotation text = new FreeTextAnnotation(shownText, (DocumentContext) doc.getResourceManager());
		text.setRectangle(new Rectangle2D.Double(20, 20, 200, 60));
		text.setFontFamily("DejaVu Sans");
		doc.getPdfPage(0).addAnnotation(text);

		text.createAppearance();

		return new String(text.getNormalAppearance().getDecodedData(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void textInATwoByteFontIsWrittenInItsCodes(@TempDir Path dir) throws Exception {
		String shown = appearance(dir, "AB");
		assertTrue(shown.contains("/F1 12.0 Tf"), shown);
		assertTrue(shown.contains("(\0$\0%)  Tj"), shown);
	}

	@Test
	void textThatNeedsBidiLayoutIsFilledAsAPathOutsideTheTextBlock(@TempDir Path dir) throws Exception {
		// Hebrew, right to left
		String shown = appearance(dir, "\u05e9\u05dc\u05d5\u05dd");
		// the text block is closed before the outline, which is filled, and opened again after it
		assertTrue(shown.contains("/F1 12.0 Tf\nET\n"), shown);
		assertTrue(shown.contains("h\nf\nBT\nET\n"), shown);
	}
}
