/*
 * Passes the image to the shared writer under the format name png.
 */
package com.solvalio.graphics.dither;

import com.solvalio.pdf.PDFException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image as a PNG file with its resolution.
 */
public class PngWriter {
	private PngWriter() {
	}

	/**
	 * If either dpi is zero or below, the file carries no resolution.
	 */
	public static void write(OutputStream os, BufferedImage image, int dpiX, int dpiY) throws PDFException, IOException {
		ImageFileWriter.write(os, image, "png", dpiX, dpiY); //$NON-NLS-1$
	}
}
