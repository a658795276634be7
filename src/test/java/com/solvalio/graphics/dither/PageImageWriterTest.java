/*
 * Writes a 3 x 2 image with PngWriter and TiffRasterWriter and reads each file back through
 * ImageIO. Three pixels and the resolution recorded in the standard metadata are checked. That
 * metadata format gives pixel sizes in millimetres per pixel. readBack turns each into pixels per
 * inch by dividing 25.4 by it.
 */
package com.solvalio.graphics.dither;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

/**
 * A page image saved as PNG or TIFF keeps its pixels and the resolution it was rendered at.
 */
public class PageImageWriterTest {

	private static BufferedImage image() {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		// Red at 0,0 and blue at 2,1. The untouched 1,0 stays black, which gives a third pixel to
		// compare.
		image.setRGB(0, 0, Color.red.getRGB());
		image.setRGB(2, 1, Color.blue.getRGB());
		return image;
	}

	/**
	 * The pixels per inch recorded in the file, across and down.
	 */
	private static double[] readBack(byte[] file, BufferedImage expected) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		// The first reader ImageIO offers is used, and the format is detected from the file's
		// bytes rather than named.
		ImageReader reader = readers.next();
		reader.setInput(in);
		BufferedImage back = reader.read(0);
		assertEquals(expected.getRGB(0, 0), back.getRGB(0, 0));
		assertEquals(expected.getRGB(2, 1), back.getRGB(2, 1));
		assertEquals(expected.getRGB(1, 0), back.getRGB(1, 0));

		IIOMetadata metadata = reader.getImageMetadata(0);
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
		IIOMetadataNode h = (IIOMetadataNode) root.getElementsByTagName("HorizontalPixelSize").item(0);
		IIOMetadataNode v = (IIOMetadataNode) root.getElementsByTagName("VerticalPixelSize").item(0);
		// For example, 150 dpi is stored as 25.4 / 150 ≈ 0.1693 mm per pixel, and 25.4 divided by
		// that gives 150 again.
		return new double[] { 25.4 / Double.parseDouble(h.getAttribute("value")),
				25.4 / Double.parseDouble(v.getAttribute("value")) };
	}

	@Test
	void theResolutionOfTheRenderingIsKept() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Distinct values across and down let each axis be checked on its own.
		PngWriter.write(png, image(), 150, 300);
		double[] dpi = readBack(png.toByteArray(), image());
		// PNG keeps whole pixels per metre
		assertEquals(150, dpi[0], 0.1);
		// 300 dpi is about 11811.02 pixels per metre, stored as 11811, which reads back within the
		// 0.1 tolerance.
		assertEquals(300, dpi[1], 0.1);

		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		TiffRasterWriter.write(tiff, image(), 72, 96);
		dpi = readBack(tiff.toByteArray(), image());
		assertEquals(72, dpi[0], 0.1);
		assertEquals(96, dpi[1], 0.1);
	}
}
