/*
 * Interface for reading one pixel's band samples at a time, with the band count for sizing the
 * array.
 */
package com.solvalio.pdfViewer.decode;

/**
 * Gives the sample values of an image's pixels, one int per band.
 */
public interface PixelReader {
	/**
	 * Fills pixels with the samples of the pixel at x, y.
	 */
	void getPixel(int x, int y, int[] pixels);

	int getNumBands();
}
