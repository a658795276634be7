/*
 * Serves pixels one at a time from samples already unpacked into one array per scanline and
 * component.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.pdfViewer.decode.PixelReader;

/**
 * Reads pixels from unpacked samples arranged one row per scanline and component: row
 * y * numComponents + c holds component c of scanline y.
 */
public class ComponentSource implements PixelReader {
	private int[][] samples;
	private int width;
	private int numComponents;

	public ComponentSource(int[][] samples, int width, int numComponents) {
		this.samples = samples;
		this.width = width;
		this.numComponents = numComponents;
	}

	public void getPixel(int x, int y, int[] pixel) {
		// With three components, scanline 2 uses rows 6, 7 and 8.
		int row = y * numComponents;
		for (int c = 0; c < numComponents; c++)
			pixel[c] = x < width ? samples[row + c][x] : 0;
	}

	public int getNumBands() {
		return numComponents;
	}
}
