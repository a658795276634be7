/*
 * Shrinks a PixelMatrix of packed colours into a new BufferedImage by averaging each channel over
 * the block of source pixels that each target pixel covers. When the target is larger than the
 * source, the same blocks let it enlarge by repeating pixels. Results are written straight into
 * the image's int data buffer.
 */
package com.solvalio.pdf.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Shrinks colour images by averaging: each target pixel is the mean of the source pixels its
 * area covers, every channel on its own.
 */
public class ImageScaler {

	/**
	 * Shrinks packed 0xRRGGBB pixels to width x height.
	 * 
	 * @param addAlpha true for an ARGB result (opaque), so a mask can be applied to it afterwards
	 */
	public static BufferedImage scale(PixelMatrix source, int width, int height, boolean addAlpha) {
		width = Math.max(1, width);
		height = Math.max(1, height);
		BufferedImage out = new BufferedImage(width, height, addAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		int[] target = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();

		int[] src = source.getPixels();
		int sw = source.getWidth();
		int sh = source.getHeight();
		for (int y = 0; y < height; y++) {
			// Block edges come from scaling pixel edges, and the long product keeps y*sh from
			// overflowing int. For sh 10 and height 4, target rows 0 to 3 take source rows 0-1,
			// 2-4, 5-6 and 7-9. The max keeps at least one row when enlarging.
			int y0 = (int) ((long) y * sh / height);
			int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * sh / height));
			for (int x = 0; x < width; x++) {
				int x0 = (int) ((long) x * sw / width);
				int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * sw / width));
				long r = 0, g = 0, b = 0;
				int n = 0;
				for (int sy = y0; sy < y1 && sy < sh; sy++) {
					int row = sy * sw;
					for (int sx = x0; sx < x1 && sx < sw; sx++) {
						int p = src[row + sx];
						r += (p >> 16) & 0xFF;
						g += (p >> 8) & 0xFF;
						b += p & 0xFF;
						n++;
					}
				}
				// Only an empty source leaves n at 0, and the pixel then comes out black.
				if (n == 0)
					n = 1;
				// The alpha byte is always opaque; a TYPE_INT_RGB image ignores it.
				target[y * width + x] = 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
			}
		}
		return out;
	}

	public static BufferedImage scale(PixelMatrix source, int width, int height) {
		return scale(source, width, height, false);
	}
}
