/*
 * Block-averages a gray PixelMatrix to a smaller width and height, returning one byte per pixel.
 */
package com.solvalio.pdf.raster;

import com.solvalio.pdf.graphics.PixelMatrix;

/**
 * Shrinks a gray matrix by averaging: each target pixel is the mean of the source values its area
 * covers.
 */
public class ByteResampler {

	/**
	 * @return the width x height gray values, one byte each, row by row
	 */
	public static byte[] resample(PixelMatrix source, int width, int height) {
		byte[] out = new byte[width * height];
		int[] src = source.getPixels();
		int sw = source.getWidth();
		int sh = source.getHeight();
		for (int y = 0; y < height; y++) {
			// Block bounds are as in ImageScaler: source height 9 to target 3 gives rows 0-2, 3-5
			// and 6-8, and the max keeps at least one source row when enlarging.
			int y0 = (int) ((long) y * sh / height);
			int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * sh / height));
			for (int x = 0; x < width; x++) {
				int x0 = (int) ((long) x * sw / width);
				int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * sw / width));
				long sum = 0;
				int n = 0;
				for (int sy = y0; sy < y1 && sy < sh; sy++)
					for (int sx = x0; sx < x1 && sx < sw; sx++) {
						sum += src[sy * sw + sx];
						n++;
					}
				// The mean of 0..255 values fits the byte; readers must mask it with 0xFF, since
				// 200 is stored as -56. An empty block gives 0.
				out[y * width + x] = (byte) (n == 0 ? 0 : sum / n);
			}
		}
		return out;
	}
}
