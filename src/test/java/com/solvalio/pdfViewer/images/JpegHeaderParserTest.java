/*
 * Checks JpegHeaderParser.parse, which reads a JPEG stream's frame and marker data into a
 * JpegHeaderInfo. It runs on a real file written by ImageIO, on hand-built bytes carrying JFIF and
 * Adobe markers, and on data with no frame, which must throw IOException.
 */
package com.solvalio.pdfViewer.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.solvalio.pdfViewer.images.JpegHeaderParser.JpegHeaderInfo;

class JpegHeaderParserTest {

	@Test
	void readsTheFrameOfAJpegFile() throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 7 x 5 grayscale image written by ImageIO gives a real file; its frame should report
		// one 8-bit component, and the test expects no Adobe marker in it.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_BYTE_GRAY), "jpeg", jpeg);
		JpegHeaderInfo info = JpegHeaderParser.parse(new ByteArrayInputStream(jpeg.toByteArray()));
		assertEquals(7, info.width);
		assertEquals(5, info.height);
		assertEquals(1, info.componentCount);
		assertEquals(8, info.bitsPerComponent);
		assertFalse(info.adobe);
	}

	/**
	 * SOI, a JFIF marker in dots per centimetre, an Adobe marker with the YCCK transform, a
	 * fill byte, a 4-component frame, then the scan.
	 */
	@Test
	void readsTheAdobeTransformAndTheResolution() throws IOException {
		int[] bytes = { 0xFF, 0xD8,
				0xFF, 0xE0, 0x00, 0x10, 'J', 'F', 'I', 'F', 0, 1, 2, 2, 0x00, 0x64, 0x00, 0xC8, 0, 0,
				0xFF, 0xEE, 0x00, 0x0E, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 2,
				0xFF, 0xFF, 0xC0, 0x00, 0x14, 8, 0x01, 0x2C, 0x02, 0x58, 4, 1, 0x11, 0, 2, 0x11, 0, 3, 0x11, 0, 4, 0x11, 0,
				0xFF, 0xDA };
		byte[] data = new byte[bytes.length];
		// The table is written as ints so that values above 0x7F need no casts of their own; each
		// value is narrowed to a byte here.
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		JpegHeaderInfo info = JpegHeaderParser.parse(new ByteArrayInputStream(data));
		assertEquals(600, info.width);
		assertEquals(300, info.height);
		assertEquals(4, info.componentCount);
		assertTrue(info.adobe);
		assertEquals(2, info.adobeTransform);
		// The JFIF densities, given per centimetre, are expected back as dots per inch.
		assertEquals(254, info.xDensity, 1e-9);
		assertEquals(508, info.yDensity, 1e-9);
	}

	@Test
	void refusesDataWithoutAJpegFrame() {
		// Data that does not begin with the JPEG start marker fails, and so does a stream that
		// ends its image before any frame.
		assertThrows(IOException.class, () -> JpegHeaderParser.parse(new ByteArrayInputStream(new byte[] { (byte) 0x89, 'P', 'N', 'G' })));
		assertThrows(IOException.class, () -> JpegHeaderParser.parse(new ByteArrayInputStream(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 })));
	}
}
