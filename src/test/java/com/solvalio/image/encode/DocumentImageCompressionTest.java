/*
 * Builds a one-page PDF in memory whose page is covered by a 64 x 48 RGB image, reads that image
 * back through the page's content, and hands it to ImageCompressor with different formats, sizes
 * and qualities. Each encoded stream is checked for its filter and its size. It is then put back
 * as the image of a new document, which is rendered and sampled at two corners. document, stream
 * and gradient make the input bytes, and pageImage turns a loaded catalog into the PdfImage every
 * test starts from.
 */
package com.solvalio.image.encode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.core.PDFCore;
import com.solvalio.pdf.content.ContentOperatorRecorder;
import com.solvalio.pdf.content.commands.ImageElement;
import com.solvalio.pdf.dialogs.CountingPushbackInputStream;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.settings.ImageParams;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The images of a document recompressed as JPEG and as JPEG 2000: the streams get smaller, and a
 * document that holds them still shows the image, at its size and in its colours.
 */
class DocumentImageCompressionTest {
	/**
	 * W and H match both the image's Width and Height and the MediaBox, and CONTENT's matrix
	 * scales the unit square to 64 by 48 at the origin, so the image fills the whole page with one
	 * sample per point.
	 */
	private static final int W = 64, H = 48;
	private static final String CONTENT = "q 64 0 0 48 0 0 cm /Im1 Do Q";

	/**
	 * Writes the text of a stream object. ISO-8859-1 maps every byte 0 to 255 to the char with the
	 * same code, so binary samples keep their values and /Length equals data.length; the newlines
	 * around the data fall outside that count.
	 */
	private static String stream(String entries, byte[] data) {
		return "<< " + entries + " /Length " + data.length + " >>\nstream\n" + new String(data, StandardCharsets.ISO_8859_1) + "\nendstream";
	}

	/** A one-page document of 64 x 48 points covered by image 5. */
	private static MiniPdf document(String imageEntries, byte[] imageData) {
		// Object 3 names image 5 as /Im1 and object 4 draws it. imageEntries is appended to image
		// 5's dictionary, so a caller can add a /Filter there while Width, Height,
		// BitsPerComponent and ColorSpace stay fixed.
		return new MiniPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>").obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 64 48] /Resources << /XObject << /Im1 5 0 R >> >> /Contents 4 0 R >>")
				.obj(4, stream("", CONTENT.getBytes(StandardCharsets.ISO_8859_1)))
				.obj(5, stream("/Type /XObject /Subtype /Image /Width " + W + " /Height " + H + " /BitsPerComponent 8 /ColorSpace /DeviceRGB" + imageEntries,
						imageData));
	}

	/** Red rising from left to right, blue from top to bottom, raw samples. */
	private static byte[] gradient() {
		// Three bytes per sample (R, G, B), row by row from the top: 64 * 48 * 3 = 9216 bytes,
		// with green left at 0.
		byte[] rgb = new byte[W * H * 3];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				// x * 4 runs from 0 to 252 and y * 5 from 0 to 235, so neither wraps when cast to
				// a byte; at x = 63 the red is 252.
				rgb[(y * W + x) * 3] = (byte) (x * 4);
				rgb[(y * W + x) * 3 + 2] = (byte) (y * 5);
			}
		return rgb;
	}

	/** The page's image as the editor reads it: through the content of the page. */
	private static PdfImage pageImage(PdfDictionary catalog) throws Exception {
		// Walks from Catalog through Pages to the first Kid, the route the one-page document above
		// lays out.
		PdfDictionary page = (PdfDictionary) ((PdfArray) ((PdfDictionary) catalog.get("Pages")).get("Kids")).get(0);
		PdfDictionary resources = (PdfDictionary) page.get("Resources");
		// The recorder gets the page's resources, so /Im1 in the content resolves to object 5.
		ContentOperatorRecorder recorder = new ContentOperatorRecorder(new PageResources(null, resources),
				new DocumentContext(null, new LayerManager(), null), resources);
		recorder.processContent(new CountingPushbackInputStream(new ByteArrayInputStream(CONTENT.getBytes(StandardCharsets.ISO_8859_1))));
		// CONTENT yields the operations q, cm and Do in that order, so the third one recorded is
		// taken as the image element.
		return ((ImageElement) recorder.getOperations().get(2)).getImage();
	}

	/**
	 * Puts the encoded bytes back as image 5 with the given filter, so nothing but the coding
	 * differs from the source document. It renders page 0 at 72 dpi, where one point is one pixel,
	 * so the result must be 64 x 48.
	 */
	private static void assertShownAlike(PDFStream compressed, String filter) throws Exception {
		BufferedImage shown = new PDFCore(new ByteArrayInputStream(document(" /Filter /" + filter, compressed.getRawData()).bytes()), null)
				.getIPage(0).renderPage(72);
		assertEquals(W, shown.getWidth());
		assertEquals(H, shown.getHeight());
		// top right: red high, blue low; bottom left: red low, blue high
		int topRight = shown.getRGB(W - 3, 2), bottomLeft = shown.getRGB(2, H - 3);
		// >> binds tighter than &, so these take bits 16 to 23 (red) and 0 to 7 (blue) of the
		// packed ARGB value. The tolerance of 24 absorbs lossy coding: at column 61 the raw red is
		// 61 * 4 = 244, and at row 45 the raw blue is 225, both within 24 of the expected 248 and
		// 230.
		assertEquals(248, topRight >> 16 & 0xff, 24, filter);
		assertEquals(5, topRight & 0xff, 24, filter);
		assertEquals(8, bottomLeft >> 16 & 0xff, 24, filter);
		assertEquals(230, bottomLeft & 0xff, 24, filter);
	}

	@Test
	void documentImagesGetSmallerAsJpegAndJpeg2000AndStillShow() throws Exception {
		// 9216 raw bytes; each encoding must come out below a quarter of that, 2304 bytes.
		byte[] raw = gradient();
		PdfImage image = pageImage(document("", raw).load());

		// Width and height stay those of the source, so only the coding changes; the JPEG gets
		// quality 0.8 and the JPEG 2000 below gets 0.5.
		PDFStream jpeg = ImageCompressor.compressImage(new ImageRequest(image, new ImageParams(0, W, H, ImageCompressor.FORMAT_JPEG, 0.8f, false)), false);
		assertEquals("DCTDecode", jpeg.get("Filter").toString());
		assertTrue(jpeg.getRawData().length < raw.length / 4, "JPEG of " + jpeg.getRawData().length + " bytes");
		assertShownAlike(jpeg, "DCTDecode");

		PDFStream jpx = ImageCompressor.compressImage(new ImageRequest(image, new ImageParams(0, W, H, ImageCompressor.FORMAT_JPX, 0.5f, false)), false);
		assertEquals("JPXDecode", jpx.get("Filter").toString());
		assertTrue(jpx.getRawData().length < raw.length / 4, "JPEG 2000 of " + jpx.getRawData().length + " bytes");
		assertShownAlike(jpx, "JPXDecode");
	}

	@Test
	void imageScaledToAMaximumSizeKeepsItsAspect() throws Exception {
		PdfImage image = pageImage(document("", gradient()).load());
		// The asserts expect the longer side, 64, cut to 32 and the height cut by the same half,
		// 48 to 24, so the 4:3 aspect stays.
		Dimension size = ImageCompressor.scaledSize(W, H, W, H, 32);
		assertEquals(32, size.width);
		assertEquals(24, size.height);

		PDFStream jpeg = ImageCompressor.compressImage(new ImageRequest(image, new ImageParams(0, size.width, size.height, ImageCompressor.FORMAT_JPEG, 0.8f, false)), false);
		assertEquals(32, jpeg.get("Width").intValue());
		assertEquals(24, jpeg.get("Height").intValue());
		// DCTDecode data is a complete JPEG file, so ImageIO reads it directly, and the decoded
		// size must agree with the stream's dictionary.
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg.getRawData()));
		assertEquals(32, decoded.getWidth());
		assertEquals(24, decoded.getHeight());
	}

	// Noise, which no lossless coding makes much smaller.
	@Test
	void jpeg2000GetsSmallerAtALowerQuality() throws Exception {
		byte[] noise = new byte[W * H * 3];
		// A fixed seed keeps the noise, and so the sizes compared, the same on every run.
		new Random(1).nextBytes(noise);
		PdfImage image = pageImage(document("", noise).load());
		int[] sizes = new int[2];
		float[] qualities = { 1f, 0.1f };
		for (int i = 0; i < 2; i++)
			sizes[i] = ImageCompressor.compressImage(new ImageRequest(image, new ImageParams(0, W, H, ImageCompressor.FORMAT_JPX, qualities[i], false)), false)
					.getRawData().length;
		// At quality 0.1 the stream must be under half the size of the one at quality 1; with
		// noise, only the lossy step can make that difference.
		assertTrue(sizes[1] < sizes[0] / 2, sizes[1] + " bytes at quality 0.1, " + sizes[0] + " at 1");
	}
}
