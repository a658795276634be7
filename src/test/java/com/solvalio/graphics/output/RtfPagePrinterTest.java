/*
 * Prints RTF files through RtfPagePrinter onto a 300 x 200 point page format with a 20-point
 * margin. A PrintCanvasFactory creates one white image per page and hands back its Graphics2D.
 * Results are judged only by which areas carry ink. inked reports whether any pixel in a half-open
 * box is not pure white.
 */
package com.solvalio.graphics.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PrintCanvasFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An RTF file laid out on pages of a given format: a line that does not fit on the current page
 * starts a new one, and the text is drawn inside the imageable area.
 */
public class RtfPagePrinterTest {

	private static boolean inked(BufferedImage page, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((page.getRGB(x, y) & 0xffffff) != 0xffffff)
					return true;
		return false;
	}

	/** Prints the RTF file onto 300 x 200 point pages with a 20-point margin, each page an image. */
	private static List<BufferedImage> print(File file) throws Exception {
		Paper paper = new Paper();
		paper.setSize(300, 200);
		// The imageable area spans x 20 to 280 and y 20 to 180.
		paper.setImageableArea(20, 20, 260, 160);
		PageFormat format = new PageFormat();
		format.setPaper(paper);

		final List<BufferedImage> pages = new ArrayList<BufferedImage>();
		// The factory is called once per new page with that page's size, so pages holds the images
		// in printing order. The lambda it returns always yields that page's Graphics2D, already
		// set to black.
		PrintCanvasFactory factory = (width, height) -> {
			BufferedImage page = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = page.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, page.getWidth(), page.getHeight());
			g.setColor(Color.BLACK);
			pages.add(page);
			return () -> g;
		};
		new RtfPagePrinter(factory, file.getPath(), format).print();
		return pages;
	}

	@Test
	public void longTextFlowsOntoNewPagesInsideTheMargins(@TempDir Path dir) throws Exception {
		// \fs24 is in half-points, which makes 12-point text. Each of the 30 lines ends in \par,
		// so each is its own paragraph.
		StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi{\\fonttbl{\\f0 Serif;}}\\f0\\fs24 ");
		for (int i = 1; i <= 30; i++)
			rtf.append("Line number ").append(i).append("\\par ");
		rtf.append("}");
		File file = dir.resolve("text.rtf").toFile();
		Files.write(file.toPath(), rtf.toString().getBytes(StandardCharsets.US_ASCII));

		List<BufferedImage> pages = print(file);

		// 30 lines of 12-point text need more than one 160-point high area.
		assertTrue(pages.size() > 1, "pages: " + pages.size());
		assertTrue(inked(pages.get(0), 20, 20, 280, 180) && inked(pages.get(1), 20, 20, 280, 180));
		for (BufferedImage page : pages) {
			assertEquals(300, page.getWidth());
			// Nothing outside the imageable area.
			assertTrue(!inked(page, 0, 0, 300, 20) && !inked(page, 0, 180, 300, 200));
		}
	}

	@Test
	public void paragraphStartingBelowThePageBottomGoesOnANewPage(@TempDir Path dir) throws Exception {
		// 150 points between the paragraphs (Swing's RTF reader puts \sb below a paragraph): the
		// next one starts below the 160-point area
		String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Serif;}}\\f0\\fs24\\sb3000 First\\par Second\\par Third}";
		File file = dir.resolve("spaced.rtf").toFile();
		Files.write(file.toPath(), rtf.getBytes(StandardCharsets.US_ASCII));

		List<BufferedImage> pages = print(file);

		// each paragraph on a page of its own, at its top
		assertTrue(pages.size() >= 3, "pages: " + pages.size());
		for (int i = 0; i < 3; i++)
			assertTrue(inked(pages.get(i), 20, 20, 280, 40), "page " + i);
	}
}
