/*
 * Builds a 200 x 100 point page holding one black box, opens it through PDFCore, and checks three
 * ways of rendering it: renderPage at a chosen dpi, renderWithColorSpace following the page's
 * /Rotate, and renderRgb after applyOptions turns the content. Pixels are judged dark by their
 * lowest byte, as in the font and image tests.
 */
package com.solvalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.ResizePageOptions;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * A page rendered to an image for OCR: its size and rotation, and the content placed as
 * applyOptions turns it.
 */
public class PDFPageRenderTest {

	/**
	 * A 200 x 100 point page with a black 20 x 10 point box at (10, 10) from its bottom left.
	 */
	private static PDFPage page(String pageEntries) throws Exception {
		// 0 g sets the fill to black, then re f fills the box.
		String content = "0 g 10 10 20 10 re f";
		MiniPdf pdf = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R" + pageEntries + " >>")
				.obj(4, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		return new PDFCore(new ByteArrayInputStream(pdf.bytes()), null).getIPage(0);
	}

	private static boolean dark(BufferedImage image, double x, double y) {
		// The casts truncate, so fractional positions fall into the pixel to their upper left.
		return (image.getRGB((int) x, (int) y) & 0xff) < 128;
	}

	@Test
	public void thePageIsRenderedOnWhiteAtTheResolutionAndTurnedByItsRotation() throws Exception {
		// 144 dpi is two pixels per point: 200 x 100 points become 400 x 200 pixels.
		BufferedImage image = page("").renderPage(144);
		assertEquals(400, image.getWidth());
		assertEquals(200, image.getHeight());
		// the box is 10 to 20 points above the bottom: 160 to 180 pixels from the top
		assertEquals(true, dark(image, 40, 170));
		// The centre of the page holds no content.
		assertEquals(false, dark(image, 100, 100));

		// A /Rotate of 90 swaps the sides: at 72 dpi the image is 100 wide and 200 tall.
		BufferedImage turned = page(" /Rotate 90").renderWithColorSpace(72, ColorSpace.getInstance(ColorSpace.CS_GRAY), false);
		assertEquals(100, turned.getWidth());
		assertEquals(200, turned.getHeight());
		// turned clockwise, the bottom left corner of the page comes to the top left
		assertEquals(true, dark(turned, 15, 20));
		// The opposite corner stays empty.
		assertEquals(false, dark(turned, 85, 180));
	}

	@Test
	public void appliedOptionsTurnTheContentAboutTheCentreOfTheCropBox() throws Exception {
		PDFPage page = page("");
		ResizePageOptions options = new ResizePageOptions();
		// The angle is in radians, so Math.PI is a half turn.
		options.setRotation(Math.PI);
		page.applyOptions(options);
		BufferedImage image = page.renderRgb(72);
		// Turning the content leaves the page size unchanged.
		assertEquals(200, image.getWidth());
		// half a turn takes the box from (10..30, 10..20) to (170..190, 80..90) of the page
		assertEquals(false, dark(image, 20, 85));
		assertEquals(true, dark(image, 180, 15));
	}
}
