/*
 * Passes the image to the shared writer as tiff, taking both the resolution and the description
 * from one options object.
 */
package com.solvalio.graphics.dither;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TIFFOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image as a TIFF file with the resolution of the options, and their tag as the file's
 * image description.
 */
public class TiffWriter {
	private TiffWriter() {
	}

	public static void write(OutputStream os, BufferedImage image, TIFFOptions options) throws PDFException, IOException {
		// The single DPI value is used for both axes, and a null tag writes no description.
		ImageFileWriter.write(os, image, "tiff", options.getDPI(), options.getDPI(), options.getTag()); //$NON-NLS-1$
	}
}
