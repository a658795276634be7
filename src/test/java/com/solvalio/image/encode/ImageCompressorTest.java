/*
 * Encodes one 16 x 4 image mask, half painting and half not, through ImageCompressor under four
 * sets of ImageParams, then checks each output's dictionary and decoded samples. Each output is
 * read back by a matching decoder: JBIG2 through Jbig2Decoder, DCT through ImageIO, and Flate
 * through the stream's own decoding. The last case checks that a request that changes nothing
 * returns the input dictionary itself.
 */
package com.solvalio.image.encode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.jbig2.decoder.Jbig2Decoder;
import com.solvalio.jbig2.page.Jbig2Page;
import com.solvalio.pdf.jpeg.ImageMaskObject;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.settings.ImageParams;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Image streams re-encoded by ImageCompressor as ImagePgo asks for it, and read back.
 */
class ImageCompressorTest {
	private static final int W = 16;
	private static final int H = 4;

	/** A 16x4 image mask whose left half paints (0 bits) and right half does not. */
	private static ImageMaskObject halfMask() throws Exception {
		PDFStream stream = new PDFStream();
		stream.put("Type", new PdfName("XObject"));
		stream.put("Subtype", new PdfName("Image"));
		stream.put("Width", new PdfInteger(W));
		stream.put("Height", new PdfInteger(H));
		stream.put("BitsPerComponent", new PdfInteger(1));
		stream.put("ImageMask", new PdfBoolean(true));
		// At one bit per sample a 16-pixel row takes 2 bytes: the first byte stays 0 (the left 8
		// pixels paint) and the second is 0xFF (the right 8 do not), 8 bytes for 4 rows.
		byte[] rows = new byte[2 * H];
		for (int y = 0; y < H; y++)
			rows[y * 2 + 1] = (byte) 0xFF;
		stream.setData(rows);
		return new ImageMaskObject(stream);
	}

	/**
	 * Null-safe, so a missing entry fails as a mismatch with null rather than as a
	 * NullPointerException.
	 */
	private static String name(PdfObject o) {
		return o == null ? null : o.toString();
	}

	@Test
	void bilevelImageIsReencodedAsJbig2() throws Exception {
		// With these arguments the asserts expect a JBIG2Decode stream that keeps ImageMask true.
		PDFStream out = ImageCompressor.compressImage(new ImageRequest(halfMask(), new ImageParams(0, W, H, 3, 1f, false)), false);

		assertEquals("JBIG2Decode", name(out.get("Filter")));
		assertEquals("true", name(out.get("ImageMask")));
		// Decodes the JBIG2 bytes again; the page bitmap holds 2 bytes per row, like the input.
		Vector pages = Jbig2Decoder.decode(null, out.getDecodedStream("JBIG2Decode").readAllBytes(), true);
		Jbig2Page page = (Jbig2Page) pages.get(0);
		assertEquals(W, page.getWidth());
		for (int y = 0; y < H; y++) {
			// The painting (black) half is set in JBIG2's 1-is-black bits.
			assertEquals((byte) 0xFF, page.getBitmap()[y * 2], "row " + y);
			assertEquals(0, page.getBitmap()[y * 2 + 1], "row " + y);
		}
	}

	@Test
	void resizedToHalfAndFlateEncodedAsRgb() throws Exception {
		// Halved to 8 x 2 and, per the asserts, Flate-coded as RGB: 8 * 2 * 3 = 48 bytes.
		PDFStream out = ImageCompressor.compressImage(new ImageRequest(halfMask(), new ImageParams(1, W / 2, H / 2, 4, 1f, false)), false);

		assertEquals("FlateDecode", name(out.get("Filter")));
		assertEquals("DeviceRGB", name(out.get("ColorSpace")));
		assertEquals(W / 2, out.get("Width").intValue());
		assertEquals(H / 2, out.get("Height").intValue());
		byte[] rgb = out.getDecodedData();
		assertEquals(W / 2 * H / 2 * 3, rgb.length);
		// The first pixel comes from the painting left half and reads 0; index (8 - 1) * 3 = 21 is
		// the red of the last pixel in row 0, from the right half, and reads 255.
		assertEquals(0, rgb[0]);
		assertEquals((byte) 255, rgb[(W / 2 - 1) * 3]);
	}

	@Test
	void grayJpegKeepsTheSizeAndTheTones() throws Exception {
		// Full 16 x 4 size as a gray JPEG at quality 0.9. Sample (1, 1) lies in the painting half
		// and (14, 1) in the other, each expected within 24 of black and white to allow for lossy
		// coding.
		PDFStream out = ImageCompressor.compressImage(new ImageRequest(halfMask(), new ImageParams(2, W, H, 1, 0.9f, false)), false);

		assertEquals("DCTDecode", name(out.get("Filter")));
		assertEquals("DeviceGray", name(out.get("ColorSpace")));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.getDecodedStream("DCTDecode").readAllBytes()));
		assertNotNull(img);
		assertEquals(W, img.getWidth());
		assertEquals(H, img.getHeight());
		assertEquals(0, img.getRaster().getSample(1, 1, 0), 24.0);
		assertEquals(255, img.getRaster().getSample(14, 1, 0), 24.0);
	}

	@Test
	void unchangedRequestGivesTheOriginalStream() throws Exception {
		ImageMaskObject mask = halfMask();
		// Same size and these arguments leave nothing to do, so the result must be the very
		// dictionary the mask holds, not a copy.
		PDFStream out = ImageCompressor.compressImage(new ImageRequest(mask, new ImageParams(0, W, H, 0, 1f, false)), false);

		assertSame(mask.getDict(), out);
	}
}
