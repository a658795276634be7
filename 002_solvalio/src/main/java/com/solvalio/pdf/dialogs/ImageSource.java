/*
 * Interface for reading an image file's size, resolution, image and RGB samples, from which an
 * ImageXObject is built; getImage and getData may both throw IOException.
 */
package com.solvalio.pdf.dialogs;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * An image read from a file, which an {@link ImageXObject} is made from: its size in pixels, its
 * resolution, the image, and its samples as 8-bit RGB bytes (three a pixel, row after row, no
 * padding).
 */
public interface ImageSource {

	/**
	 * Together with getHeight this fixes the length of getData: width 4 and height 2 give 24
	 * bytes.
	 */
	int getWidth();

	int getHeight();

	/**
	 * The horizontal resolution in dots per inch.
	 */
	double getXResolution();

	/**
	 * The vertical resolution in dots per inch.
	 */
	double getYResolution();

	BufferedImage getImage() throws IOException;

	/**
	 * The samples as 8-bit RGB bytes, getWidth() * getHeight() * 3 of them.
	 */
	byte[] getData() throws IOException;
}
