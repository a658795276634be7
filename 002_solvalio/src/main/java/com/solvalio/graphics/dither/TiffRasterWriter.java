/*
 * Passes the image to the shared writer under the format name tiff, with no description.
 */
package com.solvalio.graphics.dither;

import com.solvalio.pdf.PDFException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image as an uncompressed TIFF file with its resolution.
 */
public class TiffRasterWriter {
	private TiffRasterWriter() {
	}

	/**
	 * A dpi of zero or below on either axis leaves the resolution out.
	 */
	public static void write(OutputStream os, BufferedImage image, int dpiX, int dpiY) throws PDFException, IOException {
		ImageFileWriter.write(os, image, "tiff", dpiX, dpiY); //$NON-NLS-1$
	}
}
