/*
 * Takes the first image I/O writer for the format name, fills its default image metadata with a
 * resolution and, when given, a description, then writes one image to the stream. A writer whose
 * native format is the PNG one gets a pHYs node in its own tree. Any other writer that supports
 * the standard tree gets pixel sizes there instead. Both dpi values must be above zero, or no
 * resolution is recorded at all.
 */
package com.solvalio.graphics.dither;

import com.solvalio.pdf.PDFException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image in a format of the image I/O writers, with its resolution recorded: as the
 * pHYs entry of a PNG file, else as the size of a pixel in millimetres (which the TIFF writer
 * keeps as XResolution and YResolution).
 */
class ImageFileWriter {
	private static final String STANDARD_FORMAT = "javax_imageio_1.0"; //$NON-NLS-1$
	private static final String PNG_FORMAT = "javax_imageio_png_1.0"; //$NON-NLS-1$

	private ImageFileWriter() {
	}

	static void write(OutputStream os, BufferedImage image, String formatName, int dpiX, int dpiY)
			throws PDFException, IOException {
		write(os, image, formatName, dpiX, dpiY, null);
	}

	/**
	 * As above, the description (when not null) kept as the image's description text (in a TIFF
	 * file its ImageDescription tag).
	 */
	static void write(OutputStream os, BufferedImage image, String formatName, int dpiX, int dpiY, String description)
			throws PDFException, IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(formatName);
		if (!writers.hasNext())
			throw new PDFException("No writer for " + formatName + " images."); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the first writer the registry returns is used; other writers for the same format
		// are never tried.
		ImageWriter writer = writers.next();
		try {
			ImageWriteParam param = writer.getDefaultWriteParam();
			IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
			if (metadata != null && dpiX > 0 && dpiY > 0 && PNG_FORMAT.equals(metadata.getNativeMetadataFormatName())) {
				// The PNG writer reads the standard pixel sizes as pixels per millimetre, so its
				// own pHYs entry is set, in pixels per metre.
				IIOMetadataNode phys = new IIOMetadataNode("pHYs"); //$NON-NLS-1$
				// A metre is 1/0.0254 inches, so 300 dpi gives round(300 / 0.0254) = 11811 pixels
				// per metre.
				phys.setAttribute("pixelsPerUnitXAxis", Long.toString(Math.round(dpiX / 0.0254))); //$NON-NLS-1$
				phys.setAttribute("pixelsPerUnitYAxis", Long.toString(Math.round(dpiY / 0.0254))); //$NON-NLS-1$
				phys.setAttribute("unitSpecifier", "meter"); //$NON-NLS-1$ //$NON-NLS-2$
				IIOMetadataNode root = new IIOMetadataNode(PNG_FORMAT);
				root.appendChild(phys);
				metadata.mergeTree(PNG_FORMAT, root);
			} else if (metadata != null && metadata.isStandardMetadataFormatSupported() && dpiX > 0 && dpiY > 0) {
				IIOMetadataNode horizontal = new IIOMetadataNode("HorizontalPixelSize"); //$NON-NLS-1$
				// The pixel size in millimetres is 25.4 divided by dpi, so 300 dpi gives about
				// 0.0847.
				horizontal.setAttribute("value", Double.toString(25.4 / dpiX)); //$NON-NLS-1$
				IIOMetadataNode vertical = new IIOMetadataNode("VerticalPixelSize"); //$NON-NLS-1$
				vertical.setAttribute("value", Double.toString(25.4 / dpiY)); //$NON-NLS-1$
				IIOMetadataNode dimension = new IIOMetadataNode("Dimension"); //$NON-NLS-1$
				dimension.appendChild(horizontal);
				dimension.appendChild(vertical);
				IIOMetadataNode root = new IIOMetadataNode(STANDARD_FORMAT);
				root.appendChild(dimension);
				metadata.mergeTree(STANDARD_FORMAT, root);
			}
			// This step stands apart from the resolution branches, so a PNG writer also gets the
			// description when it supports the standard tree.
			if (metadata != null && metadata.isStandardMetadataFormatSupported() && description != null) {
				IIOMetadataNode entry = new IIOMetadataNode("TextEntry"); //$NON-NLS-1$
				entry.setAttribute("keyword", "ImageDescription"); //$NON-NLS-1$ //$NON-NLS-2$
				entry.setAttribute("value", description); //$NON-NLS-1$
				IIOMetadataNode text = new IIOMetadataNode("Text"); //$NON-NLS-1$
				text.appendChild(entry);
				IIOMetadataNode root = new IIOMetadataNode(STANDARD_FORMAT);
				root.appendChild(text);
				metadata.mergeTree(STANDARD_FORMAT, root);
			}

			ImageOutputStream ios = ImageIO.createImageOutputStream(os);
			try {
				writer.setOutput(ios);
				// Null stream metadata leaves that part to the writer; the merged image metadata
				// and the default param go with the image.
				writer.write(null, new IIOImage(image, null, metadata), param);
			} finally {
				// The image stream is closed in its own finally before the writer is disposed in
				// the outer one, so both run even when writing throws.
				ios.close();
			}
		} finally {
			writer.dispose();
		}
		// The stream is only flushed, not closed; the caller owns it and may write more to it.
		os.flush();
	}
}
