/*
 * Stores a width and height fixed at construction and returns them as an AWT Dimension, never
 * smaller than 1 by 1.
 */
package com.solvalio.pdfViewer.image;

import java.awt.Dimension;

/**
 * The pixel size of an image, from its Width and Height entries; a missing or negative entry
 * counts as 1, so an image can always be made from it.
 */
public class ImageSize {
	private int width;
	private int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Dimension build() {
		// Zero is raised too: (0, 40) builds 1 by 40.
		return new Dimension(Math.max(1, width), Math.max(1, height));
	}
}
