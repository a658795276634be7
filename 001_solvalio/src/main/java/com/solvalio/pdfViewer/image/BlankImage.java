/*
 * Stands in for an image that could not be decoded: createImage gives a fully transparent ARGB
 * image of the recorded size, and both getters report that same size.
 */
package com.solvalio.pdfViewer.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Stands for an image that could not be read: a transparent image of its size, so the page is
 * drawn without it.
 */
public class BlankImage extends ImageDecoder {
	private Dimension size;

	public BlankImage(Dimension size) {
		this.size = size;
	}

	public BufferedImage createImage() {
		return new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
	}

	public int getWidth() {
		return size.width;
	}

	public int getHeight() {
		return size.height;
	}
}
