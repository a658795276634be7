/*
 * Holds packed bilevel rows in 1-for-black form, normalising them at construction. The input array
 * is cloned, then every byte is inverted when the source used 1 for white. getBytes hands out that
 * internal array itself.
 */
package com.solvalio.jbig2.image;

/**
 * A bilevel image as JBIG2 holds it: one bit a pixel, 1 for black, each row starting on a byte.
 */
public class Jbig2Bitmap {
	private byte[] bytes;
	private int width;
	private int height;

	/**
	 * @param data the packed rows
	 * @param blackIsOne true when a 1 bit of data is black; false when it is white, and the bits
	 *            are inverted here
	 */
	public Jbig2Bitmap(byte[] data, int width, int height, boolean blackIsOne) {
		this.width = width;
		this.height = height;
		bytes = data.clone();
		if (!blackIsOne)
			for (int i = 0; i < bytes.length; i++)
				bytes[i] ^= (byte) 0xFF;
	}

	/**
	 * The packed rows, 1 for black.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
