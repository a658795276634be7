/*
 * Adapts a Java Raster to PixelReader, copying each pixel's samples into the caller's array and
 * reporting the raster's band count.
 */
package com.solvalio.pdfViewer.decode;

import java.awt.image.Raster;

public class RasterPixelSource implements PixelReader {
	private Raster raster;

	public RasterPixelSource(Raster raster) {
		this.raster = raster;
	}

	@Override
	public void getPixel(int x, int y, int[] pixels) {
		raster.getPixel(x, y, pixels);
	}

	@Override
	public int getNumBands() {
		return raster.getNumBands();
	}

}
