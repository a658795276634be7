/*
 * Converts a raster pixel by pixel into a new compatible raster, applying the YCbCr-to-RGB
 * equations to the first three bands. With four or more bands the RGB result is inverted to CMY,
 * and any further bands are copied unchanged from the source pixel.
 */
package com.solvalio.pdfViewer.color;

import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Undoes the YCbCr transform that JPEG encoders apply: three bands YCbCr become RGB, four bands
 * YCCK become CMYK (the K band is kept as it is).
 */
public class YccConverter {

	public static Raster convert(Raster raster) {
		int w = raster.getWidth();
		int h = raster.getHeight();
		int bands = raster.getNumBands();
		// The new raster starts at 0,0, so source pixels are read at the source's min offsets and
		// written at x, y.
		WritableRaster out = raster.createCompatibleWritableRaster(w, h);
		int[] px = new int[bands];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raster.getPixel(x + raster.getMinX(), y + raster.getMinY(), px);
				double lum = px[0];
				// Cb and Cr are centered on 128, so Y 128 with Cb and Cr at 128 gives mid gray
				// 128, 128, 128.
				double cb = px[1] - 128.0;
				double cr = px[2] - 128.0;
				int r = clamp(lum + 1.402 * cr);
				int g = clamp(lum - 0.344136 * cb - 0.714136 * cr);
				int b = clamp(lum + 1.772 * cb);
				if (bands >= 4) {
					// 255 minus each channel gives cyan, magenta and yellow: red 255 becomes cyan
					// 0.
					px[0] = 255 - r;
					px[1] = 255 - g;
					px[2] = 255 - b;
				} else {
					px[0] = r;
					px[1] = g;
					px[2] = b;
				}
				out.setPixel(x, y, px);
			}
		}
		return out;
	}

	private static int clamp(double v) {
		if (v < 0)
			return 0;
		if (v > 255)
			return 255;
		// Out-of-range values are clipped first; others are rounded, so 254.6 becomes 255.
		return (int) Math.round(v);
	}
}
