/*
 * A decoded page as the decoder packs it: width, height and the row-padded bit array, kept as
 * passed without copying.
 */
package com.solvalio.jbig2.page;

/**
 * A decoded JBIG2 page: one bit a pixel, 1 for black, each row starting on a byte.
 */
public class Jbig2Page {
	private int width;
	private int height;
	private byte[] bitmap;

	public Jbig2Page(int width, int height, byte[] bitmap) {
		this.width = width;
		this.height = height;
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getBitmap() {
		return bitmap;
	}
}
