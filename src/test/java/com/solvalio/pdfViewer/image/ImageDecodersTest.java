/*
 * Builds image XObject streams in memory and runs them through the decoder classes directly,
 * checking the BufferedImage that createImage returns pixel by pixel. Raw samples go through
 * DecodedImage, IndexedImage or PaletteImage together with a colour space object. Masks go through
 * StencilImage, or through an ImageCallback passed as the last constructor argument. Compressed
 * data goes through JpegImage, Jbig2Image or IndexedImage with a Filter entry. The compressed
 * inputs are made at test time by ImageIO, the project's JBIG2 writer and CcittFixtures.
 */
package com.solvalio.pdfViewer.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.jbig2.encoder.Jbig2Writer;
import com.solvalio.jbig2.image.Jbig2Bitmap;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.IndexedColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Image XObjects decoded to BufferedImages by the decoder classes ImageFactory picks for them.
 */
class ImageDecodersTest {

	/**
	 * Sets the full-length image keys only; the ColorSpace entry is left out when null, as for
	 * stencil masks and for the indexed image whose colour space is passed as an object.
	 */
	static PDFStream image(int width, int height, int bits, String colorSpace, byte[] data) {
		PDFStream stream = new PDFStream();
		stream.put("Type", new PdfName("XObject"));
		stream.put("Subtype", new PdfName("Image"));
		stream.put("Width", new PdfInteger(width));
		stream.put("Height", new PdfInteger(height));
		stream.put("BitsPerComponent", new PdfInteger(bits));
		if (colorSpace != null)
			stream.put("ColorSpace", new PdfName(colorSpace));
		stream.setData(data);
		return stream;
	}

	static PdfArray numbers(int... values) {
		PdfArray array = new PdfArray();
		for (int v : values)
			array.add(new PdfInteger(v));
		return array;
	}

	/**
	 * Drops the alpha byte so colours are compared alone; the mask tests read alpha with >>> 24
	 * instead.
	 */
	static int rgb(BufferedImage img, int x, int y) {
		return img.getRGB(x, y) & 0xFFFFFF;
	}

	@Nested
	class RawSamples {
		@Test
		void rgb8BitSamplesGiveTheirColours() throws Exception {
			// Samples run row by row and, within a pixel, as R, G, B: red then green on the first
			// row, blue then white on the second.
			byte[] data = { (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255 };
			BufferedImage img = new DecodedImage(image(2, 2, 8, "DeviceRGB", data), RgbColorSpace.getInstance(), null).createImage();

			assertEquals(2, img.getWidth());
			assertEquals(2, img.getHeight());
			assertEquals(0xFF0000, rgb(img, 0, 0));
			assertEquals(0x00FF00, rgb(img, 1, 0));
			assertEquals(0x0000FF, rgb(img, 0, 1));
			assertEquals(0xFFFFFF, rgb(img, 1, 1));
		}

		@Test
		void decodeArrayOneZeroInvertsEachComponent() throws Exception {
			PDFStream stream = image(1, 1, 8, "DeviceRGB", new byte[] { (byte) 255, 0, 0 });
			// Decode 1 0 maps each sample s to 255 - s, so red 255,0,0 becomes 0,255,255, which is
			// cyan.
			stream.put("Decode", numbers(1, 0, 1, 0, 1, 0));

			BufferedImage img = new DecodedImage(stream, RgbColorSpace.getInstance(), null).createImage();

			assertEquals(0x00FFFF, rgb(img, 0, 0));
		}

		@Test
		void packedComponentsOfAPixelStandTogether() throws Exception {
			// Two pixels of 2-bit RGB: (3,0,0) then (0,3,0), 12 bits: 110000 001100.
			BufferedImage img = new DecodedImage(image(2, 1, 2, "DeviceRGB", new byte[] { (byte) 0xC0, (byte) 0xC0 }),
					RgbColorSpace.getInstance(), null).createImage();

			// A 2-bit component reaches its maximum at 3, which scales to 255.
			assertEquals(0xFF0000, rgb(img, 0, 0));
			assertEquals(0x00FF00, rgb(img, 1, 0));
		}

		@Test
		void oneBitGrayIsBlackForZeroAndWhiteForOne() throws Exception {
			// 10 pixels a row, each row padded to a whole byte.
			byte[] data = { (byte) 0xB0, 0x40, 0x00, (byte) 0xC0 };
			// 0xB0 0x40 gives the bits 10110000 01, the ten pixels of row 0; the remaining six
			// bits of 0x40 are padding, and row 1 starts afresh at 0x00 0xC0.
			BufferedImage img = new IndexedImage(image(10, 2, 1, "DeviceGray", data), null).createImage();

			int[] row0 = { 1, 0, 1, 1, 0, 0, 0, 0, 0, 1 };
			int[] row1 = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 };
			for (int x = 0; x < 10; x++) {
				assertEquals(row0[x] == 1 ? 0xFFFFFF : 0, rgb(img, x, 0), "row 0, x " + x);
				assertEquals(row1[x] == 1 ? 0xFFFFFF : 0, rgb(img, x, 1), "row 1, x " + x);
			}
		}

		@Test
		void oneBitGrayWithDecodeOneZeroIsInverted() throws Exception {
			// 0xF0 sets the first four bits; with Decode 1 0 a 1 bit becomes black and a 0 bit
			// white.
			PDFStream stream = image(8, 1, 1, "DeviceGray", new byte[] { (byte) 0xF0 });
			stream.put("Decode", numbers(1, 0));

			BufferedImage img = new IndexedImage(stream, null).createImage();

			assertEquals(0, rgb(img, 0, 0));
			assertEquals(0xFFFFFF, rgb(img, 7, 0));
		}

		@Test
		void indexedSamplesPickPaletteEntriesAndDecodeReversesThem() throws Exception {
			int[] palette = { 0xFF0000, 0x0000FF };
			// The IndexColorModel carries the two palette colours, red and blue, and the byte
			// array holds the same entries as components of the RGB base space.
			IndexedColorSpace cs = new IndexedColorSpace(new IndexColorModel(8, 2, palette, 0, false, -1, DataBuffer.TYPE_BYTE),
					RgbColorSpace.getInstance(), new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
			// One-bit indexes packed as 01000000, so pixel 0 takes entry 0 and pixel 1 takes entry
			// 1.
			PDFStream stream = image(2, 1, 1, null, new byte[] { 0x40 });

			BufferedImage img = new PaletteImage(stream, cs, null).createImage();
			assertEquals(0xFF0000, rgb(img, 0, 0));
			assertEquals(0x0000FF, rgb(img, 1, 0));

			// Decode 1 0 on 1-bit indexes turns index i into 1 - i, which swaps the two colours.
			stream.put("Decode", numbers(1, 0));
			img = new PaletteImage(stream, cs, null).createImage();
			assertEquals(0x0000FF, rgb(img, 0, 0));
			assertEquals(0xFF0000, rgb(img, 1, 0));
		}
	}

	@Nested
	class Masks {
		@Test
		void stencilMaskPaintsWhereSamplesAreZero() throws Exception {
			// 0x0F leaves the first four samples at 0, which are painted opaque, and the last four
			// at 1, which are left transparent.
			PDFStream stream = image(8, 1, 1, null, new byte[] { 0x0F });
			stream.put("ImageMask", new PdfBoolean(true));

			BufferedImage img = new StencilImage(stream).createImage();

			assertEquals(0xFF, img.getRGB(0, 0) >>> 24);
			assertEquals(0, img.getRGB(7, 0) >>> 24);

			stream.put("Decode", numbers(1, 0));
			img = new StencilImage(stream).createImage();
			assertEquals(0, img.getRGB(0, 0) >>> 24);
			assertEquals(0xFF, img.getRGB(7, 0) >>> 24);
		}

		@Test
		void jbig2StencilMaskPaintsItsBlackPixels() throws Exception {
			// Sixteen pixels a row make two bytes a row; only the first byte of each of the three
			// rows is set, so the left eight pixels are the set ones.
			byte[] bits = new byte[2 * 3];
			for (int y = 0; y < 3; y++)
				bits[y * 2] = (byte) 0xFF;
			ByteArrayOutputStream jbig2 = new ByteArrayOutputStream();
			Jbig2Writer.writeBitmap(jbig2, new Jbig2Bitmap(bits, 16, 3, true), 72, 72, true, false);
			PDFStream stream = image(16, 3, 1, null, jbig2.toByteArray());
			stream.put("ImageMask", new PdfBoolean(true));
			stream.put("Filter", new PdfName("JBIG2Decode"));

			BufferedImage img = new StencilImage(stream).createImage();

			assertEquals(0xFF, img.getRGB(3, 1) >>> 24);
			assertEquals(0, img.getRGB(12, 1) >>> 24);
		}

		@Test
		void softMaskSamplesBecomeTheOpacity() throws Exception {
			PDFStream stream = image(2, 1, 8, "DeviceRGB", new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
			// The SMask samples 255 and 0 become the alpha of the two pixels, so the red pixel
			// stays fully opaque and the blue one vanishes.
			stream.put("SMask", image(2, 1, 8, "DeviceGray", new byte[] { (byte) 255, 0 }));

			// The flag is true for this soft mask and false for the Mask array below; the callback
			// also receives the image's colour space.
			ImageCallback mask = new ImageCallback(stream, true, RgbColorSpace.getInstance());
			BufferedImage img = new DecodedImage(stream, RgbColorSpace.getInstance(), mask).createImage();

			assertEquals(0xFFFF0000, img.getRGB(0, 0));
			assertEquals(0, img.getRGB(1, 0) >>> 24);
		}

		@Test
		void colourKeyMaskHidesSamplesInsideTheRanges() throws Exception {
			PDFStream stream = image(4, 1, 8, "DeviceGray", new byte[] { 0, 10, 20, (byte) 200 });
			// Mask 5 25 hides gray samples from 5 to 25, so 10 and 20 become transparent while 0
			// and 200 stay opaque.
			stream.put("Mask", numbers(5, 25));

			ImageCallback mask = new ImageCallback(stream, false, GrayColorSpace.getInstance());
			BufferedImage img = new IndexedImage(stream, mask).createImage();

			assertEquals(0xFF, img.getRGB(0, 0) >>> 24);
			assertEquals(0, img.getRGB(1, 0) >>> 24);
			assertEquals(0, img.getRGB(2, 0) >>> 24);
			assertEquals(0xFF, img.getRGB(3, 0) >>> 24);
		}
	}

	@Nested
	class Compressed {
		@Test
		void dctStreamDecodesToItsColours() throws Exception {
			// Left half red and right half blue; the probes at x 4 and 27 stay well away from the
			// edge at 16, where lossy coding blurs colours.
			BufferedImage src = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = src.createGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, 16, 16);
			g.setColor(Color.BLUE);
			g.fillRect(16, 0, 16, 16);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			assertTrue(ImageIO.write(src, "jpeg", jpeg));

			PDFStream stream = image(32, 16, 8, "DeviceRGB", jpeg.toByteArray());
			stream.put("Filter", new PdfName("DCTDecode"));
			BufferedImage img = new JpegImage(stream, RgbColorSpace.getInstance(), null).createImage();

			assertEquals(32, img.getWidth());
			assertEquals(16, img.getHeight());
			assertClose(Color.RED, new Color(img.getRGB(4, 8)));
			assertClose(Color.BLUE, new Color(img.getRGB(27, 8)));
		}

		@Test
		void fourComponentDctStreamIsConvertedFromCmyk() throws Exception {
			// A bare four-band raster has no colour model, so the JPEG writer stores four
			// components; the left half holds 0,255,255,0 and the right half 0,0,0,255.
			WritableRaster cmyk = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 16, 8, 4, null);
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 16; x++)
					cmyk.setPixel(x, y, x < 8 ? new int[] { 0, 255, 255, 0 } : new int[] { 0, 0, 0, 255 });
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageOutputStream out = ImageIO.createImageOutputStream(jpeg);
			writer.setOutput(out);
			writer.write(null, new IIOImage(cmyk, null, null), null);
			out.close();

			PDFStream stream = image(16, 8, 8, "DeviceCMYK", jpeg.toByteArray());
			stream.put("Filter", new PdfName("DCTDecode"));
			BufferedImage img = new JpegImage(stream, CmykColorSpace.getInstance(), null).createImage();

			assertClose(Color.RED, new Color(img.getRGB(2, 4)));
			assertClose(Color.BLACK, new Color(img.getRGB(13, 4)));
		}

		@Test
		void ccittGroup4StreamDecodesPixelExact() throws Exception {
			// 203 columns is not a multiple of 8, so rows end partway through a byte.
			BufferedImage fax = CcittFixtures.faxPage(203, 61);
			byte[] strip = CcittFixtures.encode(fax, "CCITT T.6");

			PDFStream stream = image(203, 61, 1, "DeviceGray", strip);
			stream.put("Filter", new PdfName("CCITTFaxDecode"));
			PdfDictionary parms = new PdfDictionary();
			// K below zero selects pure two-dimensional Group 4 coding, matching the T.6 strip;
			// Columns and Rows give the size of the strip.
			parms.put("K", new PdfInteger(-1));
			parms.put("Columns", new PdfInteger(203));
			parms.put("Rows", new PdfInteger(61));
			stream.put("DecodeParms", parms);

			BufferedImage img = new IndexedImage(stream, null).createImage();

			// Every pixel must match the source page exactly.
			for (int y = 0; y < 61; y++)
				for (int x = 0; x < 203; x++)
					assertEquals(rgb(fax, x, y), rgb(img, x, y), "pixel " + x + "," + y);
		}

		@Test
		void jbig2StreamDecodesToBlackAndWhite() throws Exception {
			BufferedImage page = CcittFixtures.faxPage(64, 20);
			ByteArrayOutputStream jbig2 = new ByteArrayOutputStream();
			// The same kind of fax page goes through the project's JBIG2 writer, and the decoded
			// image must match it pixel for pixel.
			Jbig2Writer.writeImage(jbig2, page, 72, 72, true, false);

			PDFStream stream = image(64, 20, 1, "DeviceGray", jbig2.toByteArray());
			stream.put("Filter", new PdfName("JBIG2Decode"));
			BufferedImage img = new Jbig2Image(stream).createImage();

			for (int y = 0; y < 20; y++)
				for (int x = 0; x < 64; x++)
					assertEquals(rgb(page, x, y), rgb(img, x, y), "pixel " + x + "," + y);
		}

		@Test
		void jpxStreamDecodesToItsColours() throws Exception {
			BufferedImage src = new BufferedImage(16, 8, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = src.createGraphics();
			g.setColor(Color.GREEN);
			g.fillRect(0, 0, 8, 8);
			g.setColor(Color.MAGENTA);
			g.fillRect(8, 0, 8, 8);
			g.dispose();
			ByteArrayOutputStream jpx = new ByteArrayOutputStream();
			// The message reports a missing JPEG 2000 writer in ImageIO as the cause, instead of
			// letting a false return from write go unnoticed.
			assertTrue(ImageIO.write(src, "jpeg2000", jpx), "a JPEG 2000 writer should be served");

			PDFStream stream = image(16, 8, 8, "DeviceRGB", jpx.toByteArray());
			stream.put("Filter", new PdfName("JPXDecode"));
			BufferedImage img = new JpxImage(stream, RgbColorSpace.getInstance(), null).createImage();

			assertClose(Color.GREEN, new Color(img.getRGB(2, 4)));
			assertClose(Color.MAGENTA, new Color(img.getRGB(13, 4)));
		}

		private void assertClose(Color expected, Color actual) {
			// The three channel differences are summed and must stay under 40, leaving room for
			// the colour shifts of lossy coding and conversion.
			int d = Math.abs(expected.getRed() - actual.getRed()) + Math.abs(expected.getGreen() - actual.getGreen())
					+ Math.abs(expected.getBlue() - actual.getBlue());
			assertTrue(d < 40, "expected " + expected + " but was " + actual);
		}
	}
}
