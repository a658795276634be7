/*
 * Paints or prints a one-page PDF that holds a blue square, then reads pixels back. It checks that
 * paintPage puts the crop box's top left at the image origin. It also checks that printPage turns
 * and fits the page into a PageFormat according to the PrintSettings it is given.
 */
package com.solvalio.pdfViewer.page;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.junit.jupiter.api.Test;

/**
 * Painting and printing a page: where its content lands for its crop box and rotation, and how
 * print settings fit it to the paper.
 */
public class PagePaintTest {
	private static final int BLUE = 0xFF0000FF;
	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * A 200 x 100 page (crop box from 100,100) with a blue square 10..60 x 10..60 above the crop
	 * box's lower left corner.
	 */
	private static PDFPage page(String extra) throws Exception {
		// The square at 110, 110 sits 10 units in from the crop box's corner at 100, 100. The
		// extra text is spliced into the page dictionary so a test can add entries such as
		// /Rotate.
		String content = "0 0 1 rg 110 110 50 50 re f";
		PdfDictionary catalog = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 400] /CropBox [100 100 300 200] /Contents 4 0 R"
						+ extra + " >>")
				.obj(4, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream").load();
		PdfDictionary pages = (PdfDictionary) catalog.get("Pages");
		// The page dictionary is the first entry in the Pages node's Kids.
		return new PDFPage(null, (PdfDictionary) ((PdfArray) pages.get("Kids")).get(0));
	}

	/**
	 * Tests start from an opaque white image so that unpainted pixels compare equal to WHITE.
	 */
	private static BufferedImage white(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}

	@Test
	void contentIsPaintedFromTheTopLeftOfTheCropBox() throws Exception {
		BufferedImage image = white(200, 100);
		Graphics2D g = image.createGraphics();
		page("").paintPage(g);
		g.dispose();

		// the square's page y 10..60 is display y 40..90
		assertEquals(BLUE, image.getRGB(35, 65));
		assertEquals(WHITE, image.getRGB(35, 20));
		assertEquals(WHITE, image.getRGB(100, 65));
	}

	/**
	 * Builds a PageFormat whose paper has the same margin on all four sides, which leaves an
	 * imageable area of w - 2 * margin by h - 2 * margin.
	 */
	private static PageFormat format(double w, double h, double margin) {
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(w, h);
		paper.setImageableArea(margin, margin, w - 2 * margin, h - 2 * margin);
		format.setPaper(paper);
		return format;
	}

	@Test
	void printedPageIsTurnedAndFittedAsTheSettingsAsk() throws Exception {
		// rotated a quarter turn: 100 wide, 200 high; shrunk by half into a 50 x 100 area at 10,10
		BufferedImage image = white(70, 120);
		Graphics2D g = image.createGraphics();
		page(" /Rotate 90").printPage(g, format(70, 120, 10), new PrintSettings(false, true, false, false));
		g.dispose();
		// turned clockwise, the square (display 10..60 x 40..90) comes to x 10..60, y 10..60,
		// then halved and moved by the margin: 15..40
		assertEquals(BLUE, image.getRGB(27, 27));
		// (27, 80) lies below the printed square's 15 to 40.
		assertEquals(WHITE, image.getRGB(27, 80));

		// auto-rotate turns the landscape page onto portrait paper; centred without scaling
		image = white(140, 240);
		g = image.createGraphics();
		page("").printPage(g, format(140, 240, 20), new PrintSettings(true, false, false, true));
		g.dispose();
		// area 100 x 200, page turned to 100 x 200: fills it, square at 20+10..20+60 again
		assertEquals(BLUE, image.getRGB(45, 45));
		// (45, 150) lies below the square's 30 to 80.
		assertEquals(WHITE, image.getRGB(45, 150));
	}
}
