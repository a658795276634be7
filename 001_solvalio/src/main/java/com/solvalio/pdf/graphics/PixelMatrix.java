/*
 * Holds a pixel array with its width, height and bits per component. The raster decoders fill it
 * and the scalers read it. The array is shared, not copied, so later changes to it show through
 * every holder.
 */
package com.solvalio.pdf.graphics;

/**
 * A width x height grid of pixel values, row by row: packed 0xRRGGBB colours, or single 0..255
 * values for a gray matrix.
 */
public class PixelMatrix {
	private int[] pixels;
	private int width;
	private int height;
	private int bitsPerComponent;

	private PixelMatrix(int[] pixels, int width, int height, int bitsPerComponent) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.bitsPerComponent = bitsPerComponent;
	}

	/**
	 * Wraps the pixels (not copied); the array must hold at least width * height values.
	 */
	public static PixelMatrix create(int[] pixels, int width, int height, int bitsPerComponent) {
		// The product is taken as long, so a large width*height cannot overflow and slip past the
		// check.
		if (pixels.length < (long) width * height)
			throw new IllegalArgumentException("Pixel data too short: " + pixels.length + " for " + width + "x" + height);
		return new PixelMatrix(pixels, width, height, bitsPerComponent);
	}

	public int[] getPixels() {
		return pixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBitsPerComponent() {
		return bitsPerComponent;
	}
}
