/*
 * Runs a small content stream that draws one image XObject, takes the decoded image from the image
 * element the recorder produces, and checks that decoding. The checks cover the pixels, the sample
 * rows that the compressor reads, re-encoding to Flate, and an image mask read as a mask. Each
 * test builds an image stream with the helper and passes it through the same recorder path.
 */
package com.solvalio.pdf.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.image.encode.ImageCompressor;
import com.solvalio.image.encode.ImageRequest;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.ImageElement;
import com.solvalio.pdf.dialogs.CountingPushbackInputStream;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.jpeg.ImageMaskObject;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.settings.ImageParams;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * An image drawn by a content stream (Do) comes out of the content recorder decoded as the
 * renderer decodes it, as the editor's image element (ImagePgo) reads it.
 */
public class DecodedImageTest {

	/**
	 * Builds an unfiltered image XObject with the given size and depth; a null color space leaves
	 * the entry out, as the mask test needs.
	 */
	private static PDFStream image(int width, int height, int bits, String colorSpace, byte[] data) {
		PDFStream image = new PDFStream();
		image.put("Type", new PdfName("XObject"));
		image.put("Subtype", new PdfName("Image"));
		image.put("Width", new PdfNumber(width));
		image.put("Height", new PdfNumber(height));
		image.put("BitsPerComponent", new PdfNumber(bits));
		if (colorSpace != null)
			image.put("ColorSpace", new PdfName(colorSpace));
		image.setData(data);
		return image;
	}

	/**
	 * Places the image under the name Im1 so that the content's Do finds it, with a scale of 2 in
	 * x around the draw.
	 */
	private static PdfImage drawn(PDFStream image) throws PDFException {
		PdfDictionary xobjects = new PdfDictionary();
		xobjects.put("Im1", image);
		PdfDictionary resources = new PdfDictionary();
		resources.put("XObject", xobjects);

		ContentOperatorRecorder recorder = new ContentOperatorRecorder(new PageResources(null, resources), new DocumentContext(null, new LayerManager(), null), resources);
		recorder.processContent(new CountingPushbackInputStream(new ByteArrayInputStream("q 2 0 0 1 0 0 cm /Im1 Do Q".getBytes(StandardCharsets.ISO_8859_1))));
		Vector<ContentCommand> commands = recorder.getOperations();
		// The commands follow the operators q, cm, Do and Q in order, so index 2 is the Do's image
		// element.
		return ((ImageElement) commands.get(2)).getImage();
	}

	@Test
	public void rgbImageIsDecodedWithItsStream() throws Exception {
		// 2x1 DeviceRGB: a red and a blue pixel
		PDFStream stream = image(2, 1, 8, "DeviceRGB", new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
		PdfImage decoded = drawn(stream);

		assertSame(stream, decoded.getDict());
		// The width comes from the image's own samples, not from the 2x scale of the cm.
		assertEquals(2, decoded.getWidth());
		BufferedImage pixels = decoded.getImage();
		assertEquals(0xFF0000, pixels.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, pixels.getRGB(1, 0) & 0xFFFFFF);

		// the samples the image compressor reads: one row of RGB, 8 bits each
		ImageSource source = decoded.openStream();
		// Two pixels of three components each give six samples in one row.
		int[] row = new int[6];
		source.readLine(row, 0);
		assertEquals(8, source.getBitsPerComponent());
		assertEquals(255, row[0]);
		assertEquals(0, row[2]);
		assertEquals(255, row[5]);
	}

	@Test
	public void decodedImageIsReencodedFromItsPixels() throws Exception {
		// what ImagePgo.redactWithBitmap hands the image compressor
		PDFStream stream = image(2, 1, 8, "DeviceRGB", new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
		// The compressor gets the decoded image, so its output is built from the pixels rather
		// than from the source stream's bytes.
		PDFStream out = ImageCompressor.compressImage(new ImageRequest(drawn(stream), new ImageParams(1, 2, 1, 4, 1f, false)), false);

		assertEquals("FlateDecode", out.get("Filter").toString());
		// Decoding the Flate output gives back the same six bytes, so re-encoding loses nothing at
		// 8 bits.
		assertArrayEquals(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 }, out.getDecodedData());
	}

	@Test
	public void imageMaskStaysAMask() throws Exception {
		// At 1 bit per pixel, the byte 0x0F gives pixels 0 to 3 as 0 and pixels 4 to 7 as 1,
		// reading from the high bit down.
		PDFStream stream = image(8, 1, 1, null, new byte[] { 0x0F });
		stream.put("ImageMask", new PdfBoolean(true));

		PdfImage decoded = drawn(stream);
		assertTrue(decoded instanceof ImageMaskObject);
		BufferedImage mask = ((ImageMaskObject) decoded).getMaskImage();
		// 0 bits paint (opaque black), 1 bits leave the page as it is
		assertEquals(0xFF000000, mask.getRGB(0, 0));
		// The last pixel's bit is 1, so it comes out as 0, which is fully transparent with no
		// color.
		assertEquals(0, mask.getRGB(7, 0));
	}
}
