/*
 * Converts an image to a 1-bit BufferedImage with no dithering. It reads the image one row at a
 * time, sets one bit for every pixel above the gray cutoff, and wraps the packed bits in a raster
 * with a two-colour palette.
 */
package com.solvalio.dither;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Turns an image black and white without dithering: a pixel whose luminance is above 127 is
 * white, any other black.
 */
public class ThresholdDitherer extends Dither {

	public BufferedImage dither(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Each row is padded to whole bytes. A width of 10 gives 2 bytes, and the last 6 bits of
		// the second byte stay 0, which is black.
		int bytesPerRow = (width + 7) / 8;
		// The array starts all zero, so every pixel is black until its bit is set. Bits are packed
		// most significant first: x = 10 sets mask 0x20 in the row's second byte.
		byte[] bits = new byte[height * bytesPerRow];
		int[] row = new int[width];

		for (int y = 0; y < height; y++) {
			image.getRGB(0, y, width, 1, row, 0, width);
			for (int x = 0; x < width; x++) {
				int p = row[x];
				// The same luminance weights as the Floyd-Steinberg ditherer.
				int gray = (int) (0.30 * ((p >> 16) & 0xff) + 0.59 * ((p >> 8) & 0xff) + 0.11 * (p & 0xff));
				// Alpha is ignored. For 0xFF8000 (r 255, g 128, b 0) the sum is 76.5 + 75.52 + 0 =
				// 152.02, which the cast makes 152, so the pixel is white.
				if (gray > 127)
					bits[y * bytesPerRow + (x >> 3)] |= (byte) (0x80 >> (x & 7));
			}
		}

		// Index 0 black, 1 white.
		WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(bits, bits.length), width, height, 1, null);
		byte[] paletteBytes = { (byte) 0x0, (byte) 0xff };
		IndexColorModel cm = new IndexColorModel(1, 2, paletteBytes, paletteBytes, paletteBytes);
		return new BufferedImage(cm, raster, false, null);
	}
}
