/*
 * Unpacks indexed samples, where rows are padded to whole bytes and the high bits come first. Each
 * sample is looked up in the three colour tables, and the result is a PixelMatrix of packed
 * 0xRRGGBB pixels.
 */
package com.solvalio.pdf.raster;

import com.solvalio.pdf.graphics.PixelMatrix;

/**
 * Turns packed one-component samples into colours through a lookup table of red, green and blue
 * values, one entry for each sample value.
 */
public class PackedRgbDecoder {

	/**
	 * @param data the samples, each row starting on a byte
	 * @param bitsPerComponent 1, 2, 4 or 8
	 * @return the colours as packed 0xRRGGBB pixels; samples past the data are 0
	 */
	public static PixelMatrix decode(byte[] data, int width, int height, byte[] reds, byte[] greens, byte[] blues,
			int bitsPerComponent) {
		int[] pixels = new int[width * height];
		// Bytes per row, rounded up to whole bytes: width 5 at 1 bit needs 1 byte, at 4 bits 3
		// bytes.
		int rowBytes = (width * bitsPerComponent + 7) / 8;
		int mask = (1 << bitsPerComponent) - 1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int bitPos = x * bitsPerComponent;
				int index = y * rowBytes + (bitPos >> 3);
				// Shifts the sample down to the low bits. At 2 bits, x=5 has bitPos 10, so it
				// reads byte 1 of the row, shifts right by 8-2-2=4 and masks with 3. Each colour
				// table needs at least 2^bitsPerComponent entries.
				int s = index < data.length ? ((data[index] & 0xFF) >> (8 - bitsPerComponent - (bitPos & 7))) & mask : 0;
				pixels[y * width + x] = (reds[s] & 0xFF) << 16 | (greens[s] & 0xFF) << 8 | (blues[s] & 0xFF);
			}
		}
		return PixelMatrix.create(pixels, width, height, 8);
	}
}
