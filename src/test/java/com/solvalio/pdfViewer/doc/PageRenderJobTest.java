package com.solvalio.pdfViewer.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The job of the viewer's page: a page with text, an image and a link, opened as the viewer opens
 * it, comes out as an image of the page with the evaluation mark over it.
 */
public class PageRenderJobTest {

	private static final String CONTENT = "BT /F1 24 Tf 20 150 Td (Hello) Tj ET\nq 40 0 0 20 200 20 cm /Im1 Do Q";

	/**
	 * A 300 x 200 page: "Hello" at the top left, a red image of 2 x 1 pixels at the bottom right,
	 * and a link over the text to the page itself.
	 */
	static final MiniPdf PAGE = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Annots [7 0 R]"
					+ " /Resources << /Font << /F1 5 0 R >> /XObject << /Im1 6 0 R >> >> >>")
			.obj(4, "<< /Length " + CONTENT.length() + " >>\nstream\n" + CONTENT + "\nendstream")
			.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
			.obj(6, "<< /Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB"
					+ " /BitsPerComponent 8 /Length 6 >>\nstream\n\u00FF\u0000\u0000\u00FF\u0000\u0000\nendstream")
			.obj(7, "<< /Type /Annot /Subtype /Link /Rect [20 140 100 175] /Border [0 0 0] /Dest [3 0 R /Fit] >>");

	@Test
	void aPageIsRenderedWithItsTextImageAndTheEvaluationMark() throws Exception {
		ViewerDocument doc = new ViewerDocument(new ByteArrayInputStream(PAGE.bytes()), null);
		PDFPageImpl page = (PDFPageImpl) doc.getIPage(0);
		Vector<Annotation> annotations = page.getAnnotations();
		assertEquals(1, annotations.size());

		// twice the page's size, as a zoom of 200 %
		BufferedImage image = page.getImage(600, 400, true);
		assertEquals(600, image.getWidth());

		// the image fills 200..240 x 20..40 of the page (y up): red at its middle
		assertEquals(0xFF0000, image.getRGB(440, 340) & 0xFFFFFF);
		// the text: dark pixels on its line, 20..100 across, its baseline 50 below the top
		assertTrue(count(image, 40, 60, 200, 100, 0x40) > 50);
		// the mark: the light grey of the diagonal evaluation text, somewhere in the middle
		assertTrue(count(image, 150, 100, 450, 300, 0xE0) - count(image, 150, 100, 450, 300, 0x40) > 50);
	}

	/**
	 * The pixels of the area whose red, green and blue are all below the limit.
	 */
	private static int count(BufferedImage image, int x0, int y0, int x1, int y1, int limit) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				int rgb = image.getRGB(x, y);
				if (((rgb >> 16) & 0xFF) < limit && ((rgb >> 8) & 0xFF) < limit && (rgb & 0xFF) < limit)
					n++;
			}
		}
		return n;
	}
}
