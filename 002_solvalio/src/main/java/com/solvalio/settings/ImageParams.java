/*
 * Holds the re-encoding settings for one image, all given to the constructor and read through
 * getters. The colour mode and compression are the integer codes listed below, and nothing here
 * checks their ranges.
 */
package com.solvalio.settings;

/**
 * How an image is to be re-encoded: its colour mode (0 keep, 1 colour, 2 grayscale, 3 CMYK,
 * 4 bitonal), its pixel size, its compression (0 keep the current one, 1 JPEG, 2 JPEG 2000, 3
 * JBIG2, 4 Flate), the JPEG quality (0..1) and whether a result larger than the original is
 * dropped.
 */
public class ImageParams {
	private int colorMode;
	private int width;
	private int height;
	private int compression;
	/**
	 * Only used with JPEG compression, in the range 0..1.
	 */
	private float quality;
	/**
	 * When true, a result that ends up larger than the original is dropped.
	 */
	private boolean keepSmaller;

	public ImageParams(int colorMode, int width, int height, int compression, float quality, boolean keepSmaller) {
		this.colorMode = colorMode;
		this.width = width;
		this.height = height;
		this.compression = compression;
		this.quality = quality;
		this.keepSmaller = keepSmaller;
	}

	public int getColorMode() {
		return colorMode;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getCompression() {
		return compression;
	}

	public float getQuality() {
		return quality;
	}

	public boolean isKeepSmaller() {
		return keepSmaller;
	}

	@Override
	public String toString() {
		// Example: new ImageParams(2, 800, 600, 1, 0.75f, true) prints "color mode 2, 800x600,
		// compression 1, quality 0.75, keep smaller".
		return "color mode " + colorMode + ", " + width + "x" + height + ", compression " + compression + ", quality " + quality
				+ (keepSmaller ? ", keep smaller" : "");
	}
}
