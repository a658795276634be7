/*
 * Holds an image compression mode and a JPEG quality, set once through a constructor and only read
 * back after that.
 */
package com.solvalio.pdf.settings;

import com.solvalio.pdf.dialogs.ImageXObject;

/**
 * How an image put into a document (a stamp, an image drawn on a page) is compressed: the mode
 * (the numbers of ImageXObject.MODE_JPEG 1, MODE_JBIG2 3, MODE_FLATE 4) and, for JPEG, the quality
 * from 0 to 1.
 */
public class ImageCompression {
	private int compression;
	private float quality;

	/**
	 * Lossless (Flate) compression.
	 */
	public ImageCompression() {
		this(ImageXObject.MODE_FLATE, 1f);
	}

	/**
	 * Both values are stored as given; neither the mode nor the quality is checked against its
	 * range.
	 */
	public ImageCompression(int compression, float quality) {
		this.compression = compression;
		this.quality = quality;
	}

	public int getCompression() {
		return compression;
	}

	public float getQuality() {
		return quality;
	}
}
