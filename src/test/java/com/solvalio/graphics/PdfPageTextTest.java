/*
 * Drives PdfResources and PdfPage end to end on small PDFs written to a JUnit temporary directory.
 * Each test opens a file and changes its page: writing text, drawing, redacting, flattening
 * fields, adding a field or exporting an image. Where the result is a PDF, the test saves it to a
 * byte stream and reopens it with ViewerDocument. It then inspects the decoded page content or a
 * rendered image. BLANK is a 612 x 792 point page with no content or resources, and most tests
 * start from it.
 */
package com.solvalio.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.dither.PdfFormPage;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.annotations.appearance.OverlayTextAnnotation;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.doc.PDFPageImpl;
import com.solvalio.pdfViewer.doc.ViewerDocument;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text written onto a page of a document in the evaluation mode, text taken out under a
 * redaction, the page saved as an image, a page drawn with an image painted into a form, its form
 * fields flattened into it, drawn on after its clip is reset, and a signature field added to it.
 */
public class PdfPageTextTest {

	/**
	 * Every test here only reads its bytes, so one instance serves them all.
	 */
	private static final MiniPdf BLANK = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>");

	@Test
	void writtenTextCarriesTheBrandStamp(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("blank.pdf");
		Files.write(file, BLANK.bytes());
		PdfResources doc = new PdfResources(file.toString(), null);
		doc.getPdfPage(0).drawText("First line\nSecond line", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveToStream(out);

		ViewerDocument saved = new ViewerDocument(new ByteArrayInputStream(out.toByteArray()), null);
		// The page's decoded content stream is read as ISO-8859-1, so operators and literal
		// strings can be searched as plain text.
		String content = new String(((PDFPageImpl) saved.getIPage(0)).getFormStream().getDecodedData(), StandardCharsets.ISO_8859_1);
		// the stamp: the diagonal text and the brand line, then the text written
		assertTrue(content.contains("(Example Vendor) Tj"), content);
		// Comparing indexOf values checks order: the stamp comes before the written text, and the
		// newline has split the string into two lines in sequence.
		assertTrue(content.indexOf("For Evaluation Only") < content.indexOf("First line"), content);
		assertTrue(content.indexOf("First line") < content.indexOf("Second line"), content);
	}

	@Test
	void aPageSavedAsTiffKeepsItsTag(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("blank.pdf");
		Files.write(file, BLANK.bytes());
		PdfResources doc = new PdfResources(file.toString(), null);
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		// 612 points at 36 dpi is 612 * 36 / 72 = 306 pixels, which is the width checked below, so
		// the first TIFFOptions argument acts as the resolution.
		doc.getPdfPage(0).writeTiff(tiff, new TIFFOptions(36, "page one"));

		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff.toByteArray()));
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		assertEquals(306, reader.getWidth(0));
		// The tag is read through the standard javax_imageio_1.0 metadata tree, where text entries
		// appear as TextEntry nodes.
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
		IIOMetadataNode entry = (IIOMetadataNode) root.getElementsByTagName("TextEntry").item(0);
		assertEquals("page one", entry.getAttribute("value"));
	}

	@Test
	void aPageSavedAsJpegIsReadBack(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("blank.pdf");
		Files.write(file, BLANK.bytes());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// 36 dpi again gives a 306-pixel-wide image.
		new PdfResources(file.toString(), null).getPdfPage(0).writeJpeg(jpeg, 36, 0.8f);

		BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
		assertEquals(306, back.getWidth());
		// the paper is white
		Color paper = new Color(back.getRGB(5, 5));
		// JPEG is lossy, so any channel above 240 counts as white rather than exactly 255.
		assertTrue(paper.getRed() > 240 && paper.getGreen() > 240 && paper.getBlue() > 240, paper.toString());
	}

	@Test
	void textUnderARedactionIsTakenOutOfThePage(@TempDir Path dir) throws Exception {
		// In a TJ array the -250 between the strings is an adjustment in thousandths of a text
		// space unit, which opens a gap between "Secret" and "Public".
		String content = "BT /F1 20 Tf 20 100 Td [(Secret) -250 (Public)] TJ ET";
		MiniPdf secret = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R"
						+ " /Resources << /Font << /F1 5 0 R >> >> >>")
				.obj(4, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream")
				.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		Path file = dir.resolve("secret.pdf");
		Files.write(file, secret.bytes());
		PdfResources doc = new PdfResources(file.toString(), null);
		PdfPage page = doc.getPdfPage(0);
		// over "Secret" and the left edge of the P after it (y down from the top of the page)
		OverlayTextAnnotation redaction = new OverlayTextAnnotation(200, (DocumentContext) doc.getResourceManager(),
				new Rectangle2D.Double(15, 75, 70, 35));
		page.addAnnotation(redaction);
		List<Object> removed = new ArrayList<Object>();
		// The listener has to be registered before applyRedaction, and it collects the objects of
		// every event of type 9.
		doc.addDocumentListener(e -> {
			if (e.getEventType() == 9)
				removed.addAll((List<?>) e.getObject());
		});
		// applyRedaction is expected to return true here, since text lies under the area.
		assertTrue(page.applyRedaction(redaction));
		// the burnt-in redaction is gone from the page, as the viewer hears (9: annotations removed)
		assertEquals(Collections.singletonList(redaction), removed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveToStream(out);

		ViewerDocument saved = new ViewerDocument(new ByteArrayInputStream(out.toByteArray()), null);
		String shown = new String(((PDFPageImpl) saved.getIPage(0)).getFormStream().getDecodedData(), StandardCharsets.ISO_8859_1);
		// the glyphs left keep their place: the text moves on by the width of those taken out
		assertTrue(shown.contains("[-3807 (ublic)] TJ"), shown);
		// Searching the whole decoded content for "Secret" checks that no string operator still
		// carries it, not merely that it is covered.
		assertFalse(shown.contains("Secret"), shown);
	}

	@Test
	void aPagePaintedIntoAFormKeepsTheImageDrawnOnIt(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("blank.pdf");
		Files.write(file, BLANK.bytes());
		PdfResources doc = new PdfResources(file.toString(), null);
		BufferedImage image = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, Color.red.getRGB());
		// drawn, not yet saved: the page's new content is still in the stream being drawn into
		doc.getPdfPage(0).createGraphics().drawImage(image, 0, 0, null);

		// A PdfFormPage over the page's crop box receives the page painted through its Graphics2D.
		PdfFormPage form = new PdfFormPage(doc, null, doc.getPdfPage(0).getCropBox());
		doc.getPdfPage(0).paintPage(form.createGraphics(), true);
		PdfDictionary resources = (PdfDictionary) form.getPageDictionary().get("Resources");
		// An XObject dictionary in the form's resources shows that the image drawn into the
		// unsaved page was carried over when the page was painted.
		assertTrue(resources.get("XObject") instanceof PdfDictionary, resources.toString());
	}

	private static String stream(String dict, String data) {
		// Length is taken from the data's character count, so the data must stay single-byte text.
		return "<< " + dict + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
	}

	@Test
	void aFieldFlattenedIntoAnUnbalancedContentKeepsItsPlace(@TempDir Path dir) throws Exception {
		// the content scales by 2 and never restores it; the last widget does not print
		String box = "0 0 1 rg 0 0 160 20 re f";
		// The box fills a 160 x 20 area in pure blue, matching each widget's BBox and the size of
		// its Rect.
		MiniPdf form = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 6 0 R] >> >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 8 0 R /Annots [4 0 R 6 0 R] >>")
				.obj(4, "<< /Type /Annot /Subtype /Widget /FT /Tx /T (a) /F 4 /Rect [40 80 200 100] /P 3 0 R /AP << /N 5 0 R >> >>")
				.obj(5, stream("/Type /XObject /Subtype /Form /BBox [0 0 160 20]", box))
				.obj(6, "<< /Type /Annot /Subtype /Widget /FT /Tx /T (b) /Rect [40 40 200 60] /P 3 0 R /AP << /N 7 0 R >> >>")
				.obj(7, stream("/Type /XObject /Subtype /Form /BBox [0 0 160 20]", box))
				.obj(8, stream("", "2 0 0 2 0 0 cm 0 g 0 0 5 5 re f"));
		Path file = dir.resolve("form.pdf");
		Files.write(file, form.bytes());
		PdfResources doc = new PdfResources(file.toString(), null);
		doc.flattenFormFields(false, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveToStream(out);

		ViewerDocument saved = new ViewerDocument(new ByteArrayInputStream(out.toByteArray()), null);
		// A 300 x 200 pixel rendering of a 300 x 200 point page is one pixel per point, with image
		// y = 200 - page y.
		BufferedImage page = ((PDFPageImpl) saved.getIPage(0)).getImage(300, 200, false);
		// the printing field's box at its rectangle: page y 80..100 is image y 100..120
		int blue = 0;
		// Sampling is inset by 2 pixels on each side, to x 42 to 197 and y 102 to 117: 156 columns
		// by 16 rows.
		for (int y = 102; y < 118; y++)
			for (int x = 42; x < 198; x++)
				if (page.getRGB(x, y) == 0xFF0000FF)
					blue++;
		// More than half of the 2496 sampled pixels, so over 1248, must be exactly opaque blue.
		assertTrue(blue > 156 * 16 / 2, "blue pixels: " + blue);
	}

	@Test
	void aClipResetInAMovedGraphicsLetsThePageBeDrawn(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("blank.pdf");
		Files.write(file, BLANK.bytes());
		PdfResources doc = new PdfResources(file.toString(), null);
		BufferedImage blue = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D bg = blue.createGraphics();
		bg.setColor(Color.BLUE);
		bg.fillRect(0, 0, 50, 50);
		bg.dispose();
		Graphics2D g = doc.getPdfPage(0).createGraphics();
		// With the origin moved 300 to the right, x -290 places the image at x 10 to 60 and y 10
		// to 60. Pixel 35,35 of the one-pixel-per-point rendering is therefore in its middle.
		g.translate(300, 0);
		// no clip: the whole page can be drawn on, wherever the origin is
		g.setClip(null);
		g.drawImage(blue, -290, 10, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveToStream(out);

		ViewerDocument saved = new ViewerDocument(new ByteArrayInputStream(out.toByteArray()), null);
		Color shown = new Color(((PDFPageImpl) saved.getIPage(0)).getImage(612, 792, false).getRGB(35, 35));
		assertTrue(shown.getBlue() > 200 && shown.getRed() < 50, shown.toString());
	}

	@Test
	void aSignatureFieldIsAddedToThePageOnce(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("blank.pdf");
		Files.write(file, BLANK.bytes());
		PdfResources doc = new PdfResources(file.toString(), null);
		// The test expects a SignatureField2 and exactly one annotation on the page afterwards, so
		// the widget is attached once.
		FormField field = doc.getPdfPage(0).addField("sig", "signature", new Rectangle2D.Double(50, 50, 200, 40), 0);
		assertTrue(field instanceof SignatureField2);
		assertEquals(1, doc.getPdfPage(0).getAnnotations().size());
	}
}
