/*
 * Unpacks samples into gray values the same way PackedRgbDecoder does, but maps each sample
 * through one int table and returns values of 0..255 in a PixelMatrix.
 */
package com.solvalio.pdf.raster;

import com.solvalio.pdf.graphics.PixelMatrix;

/**
 * Turns packed one-component samples into 0..255 gray values through a table with one value
 * for each sample value.
 */
public class SampleMapper {

	/**
	 * @param data the samples, each row starting on a byte
	 * @param sampleMap the gray value of each sample value (2^bitsPerComponent entries)
	 * @return the gray values; samples past the data are 0
	 */
	public static PixelMatrix map(byte[] data, int width, int height, int[] sampleMap, int bitsPerComponent) {
		int[] gray = new int[width * height];
		int rowBytes = (width * bitsPerComponent + 7) / 8;
		int mask = (1 << bitsPerComponent) - 1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int bitPos = x * bitsPerComponent;
				int index = y * rowBytes + (bitPos >> 3);
				// At 4 bits, x=3 has bitPos 12, so it reads byte 1 of its row, shifts right by
				// 8-4-4=0 and masks with 15, giving the low nibble.
				int s = index < data.length ? ((data[index] & 0xFF) >> (8 - bitsPerComponent - (bitPos & 7))) & mask : 0;
				// Table values outside 0..255 are clamped, so the gray matrix always holds
				// byte-sized values.
				gray[y * width + x] = Math.max(0, Math.min(255, sampleMap[s]));
			}
		}
		return PixelMatrix.create(gray, width, height, 8);
	}
}
