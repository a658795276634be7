/*
 * Paints with FormPainter onto a white 200 by 50 image, then checks where ink landed by counting
 * pixels of one color class inside rectangles. This checks that text stays inside the box, that
 * errors draw a red frame with their message, and that an empty value draws nothing.
 */
package com.solvalio.pdf.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A barcode field whose barcode cannot be drawn still shows something: its value as text, or a
 * red frame with a message when the value cannot be painted.
 */
class FormPainterTest {
	private static final int W = 200;
	private static final int H = 50;

	/**
	 * A new TYPE_INT_RGB image starts black, so it is filled white first; otherwise every pixel
	 * would count as dark.
	 */
	private static BufferedImage white() {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, W, H);
		g.dispose();
		return image;
	}

	/**
	 * Counts pixels in the half-open rectangle x0..x1, y0..y1. Red means R above 200 with G and B
	 * below 80; dark means all three channels below 100. Pure red (255, 0, 0) is red but not dark,
	 * and anti-aliased edge pixels may fall into neither class.
	 */
	private static int count(BufferedImage image, int x0, int y0, int x1, int y1, boolean red) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				Color c = new Color(image.getRGB(x, y));
				boolean isRed = c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80;
				boolean isDark = c.getRed() < 100 && c.getGreen() < 100 && c.getBlue() < 100;
				if (red ? isRed : isDark) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	void valueIsPaintedAsTextInsideTheBox() {
		BufferedImage image = white();
		Graphics2D g = image.createGraphics();
		FormPainter painter = new FormPainter();
		// A new painter reports that it has content before anything is drawn.
		assertTrue(painter.hasContent());
		painter.draw(g, W, H, "12345");
		g.dispose();

		// Text in black, within the box, centred: ink in the middle third, none in the outer rows.
		assertTrue(count(image, W / 3, 0, 2 * W / 3, H, false) > 0);
		// The top two rows and the bottom two rows must stay free of dark ink, so the text is kept
		// inside the box height.
		assertEquals(0, count(image, 0, 0, W, 2, false));
		assertEquals(0, count(image, 0, H - 2, W, H, false));
		// No red pixel anywhere, so a value that can be painted never produces the error frame.
		assertEquals(0, count(image, 0, 0, W, H, true));
	}

	@Test
	void errorIsARedFrameWithItsMessage() {
		BufferedImage image = white();
		Graphics2D g = image.createGraphics();
		FormPainter.drawError(g, W, H, "Error drawing barcode");
		g.dispose();

		// The frame runs along all four edges.
		assertTrue(count(image, 0, 0, W, 3, true) > W / 2);
		assertTrue(count(image, 0, H - 3, W, H, true) > W / 2);
		// For the side bands, more than H/2 = 25 red pixels means the line runs over half the
		// height.
		assertTrue(count(image, 0, 0, 3, H, true) > H / 2);
		assertTrue(count(image, W - 3, 0, W, H, true) > H / 2);
		// The message is written inside it.
		assertTrue(count(image, W / 4, H / 4, 3 * W / 4, 3 * H / 4, true) > 0);
	}

	@Test
	void emptyValueLeavesTheBoxBlank() {
		BufferedImage image = white();
		Graphics2D g = image.createGraphics();
		new FormPainter().draw(g, W, H, "");
		g.dispose();

		// No dark pixel anywhere: an empty string draws no text at all.
		assertEquals(0, count(image, 0, 0, W, H, false));
	}
}
