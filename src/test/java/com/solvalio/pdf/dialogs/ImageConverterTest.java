/*
 * Checks how ImageConverter splits an image into PDF-ready data and which transparency it reports.
 * It reports a one-bit mask when every pixel is fully clear or fully solid, an alpha byte per
 * pixel when any pixel is in between, and none for an opaque image. convert must run before the
 * getters, because they read what it stored.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Transparency;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFException;

class ImageConverterTest {

	@Test
	void anImageWithOnlyClearAndSolidPixelsBecomesABitMask() throws PDFException {
		// 10 pixels wide, so each mask row takes two bytes
		BufferedImage image = new BufferedImage(10, 2, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 10; x++)
			image.setRGB(x, 0, 0xFF336699);
		image.setRGB(9, 1, 0xFF000000);
		ImageConverter ic = new ImageConverter();
		ic.convert(image);
		assertEquals(Transparency.BITMASK, ic.getTransparency());
		// row 0 painted; row 1 masked out but for its last pixel
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF, (byte) 0x80 }, ic.getMaskData());
		byte[] rgb = ic.getRgbData();
		// Colour data takes three bytes per pixel, clear pixels included, so 10 × 2 × 3 = 60
		// bytes. Bytes 0 and 2 are the red and blue of 0x336699.
		assertEquals(10 * 2 * 3, rgb.length);
		assertEquals((byte) 0x33, rgb[0]);
		assertEquals((byte) 0x99, rgb[2]);
	}

	@Test
	void partlyTransparentPixelsNeedASoftMask() throws PDFException {
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0x80FFFFFF);
		image.setRGB(1, 0, 0x00000000);
		ImageConverter ic = new ImageConverter();
		ic.convert(image);
		assertEquals(Transparency.TRANSLUCENT, ic.getTransparency());
		// Alpha bytes hold each pixel's alpha unchanged: 0x80 for the half-clear pixel and 0 for
		// the fully clear one.
		assertArrayEquals(new byte[] { (byte) 0x80, 0 }, ic.getAlphaData());
	}

	@Test
	void anOpaqueImageHasNoTransparency() throws PDFException {
		ImageConverter ic = new ImageConverter();
		ic.convert(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB));
		assertFalse(ic.hasTransparency());
	}
}
