/*
 * Checks that ImageXObject.readJpeg wraps a JPEG stream as an image XObject. The bytes are kept
 * unchanged under the DCTDecode filter, while the width, height, colour space and any Decode array
 * come from the stream's header markers. The first test lets ImageIO write a real grayscale JPEG;
 * the second builds just enough header by hand to reach the colour handling.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;

class ImageXObjectTest {

	@Test
	void embedsAJpegFileUnchangedWithTheDictionaryOfItsHeader() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_BYTE_GRAY), "jpeg", jpeg);
		ImageXObject image = ImageXObject.readJpeg(new ByteArrayInputStream(jpeg.toByteArray()));
		assertEquals(7, image.getPixelWidth());
		assertEquals(5, image.getPixelHeight());
		assertEquals("DeviceGray", ((PdfName) image.get("ColorSpace")).getName());
		assertEquals("DCTDecode", ((PdfName) image.get("Filter")).getName());
		// A grayscale image needs no Decode array, so none is written.
		assertNull(image.get("Decode"));
		// The raw data matches the input byte for byte, so the image is embedded without
		// recompression.
		assertArrayEquals(jpeg.toByteArray(), image.getRawData());
		assertEquals(72, image.getXResolution(), "no JFIF resolution: 72 dpi");
	}

	@Test
	void anAdobeCmykJpegIsStoredInverted() throws Exception {
		// SOI, an Adobe marker (transform 0), a 4-component frame, the scan
		int[] bytes = { 0xFF, 0xD8,
				0xFF, 0xEE, 0x00, 0x0E, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 0,
				0xFF, 0xC0, 0x00, 0x14, 8, 0x00, 0x02, 0x00, 0x03, 4, 1, 0x11, 0, 2, 0x11, 0, 3, 0x11, 0, 4, 0x11, 0,
				0xFF, 0xDA };
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		// readJpeg succeeds on these header bytes alone; only the markers are read to fill the
		// dictionary.
		ImageXObject image = ImageXObject.readJpeg(new ByteArrayInputStream(data));
		assertEquals("DeviceCMYK", ((PdfName) image.get("ColorSpace")).getName());
		PdfArray decode = (PdfArray) image.get("Decode");
		// Four components give DeviceCMYK with a Decode array of eight numbers, one pair per
		// component. The first pair, 1 then 0, maps each stored value to its inverse.
		assertEquals(8, decode.size());
		assertEquals(1, ((PdfNumber) decode.get(0)).intValue());
		assertEquals(0, ((PdfNumber) decode.get(1)).intValue());
	}
}
