/*
 * Goes through ImageFactory as the content parser does, using createInlineImage for inline image
 * dictionaries and loadImage for XObjects. Each call is given page resources and a form field
 * context, and the tests check that the returned decoder renders the right pixels. The resources
 * come from an empty dictionary, so every colour space here is named or written out in the stream
 * itself.
 */
package com.solvalio.pdfViewer.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * ImageFactory picks the decoder for an image stream by its colour space, filter and mask flag,
 * as the content parser asks it for inline images and image XObjects.
 */
class ImageFactoryTest {
	private final FormFieldContext context = new FormFieldContext();

	private PageResources resources() throws Exception {
		// No document and an empty resource dictionary; a new PageResources is made on every call.
		return new PageResources(null, new PdfDictionary());
	}

	@Test
	void inlineImageWithAbbreviatedKeysDecodes() throws Exception {
		PDFStream inline = new PDFStream();
		// Inline images use the short keys W, H, BPC and CS and the short colour space name RGB,
		// which the factory has to read as the full keys and DeviceRGB for this test to pass.
		inline.put("W", new PdfInteger(2));
		inline.put("H", new PdfInteger(1));
		inline.put("BPC", new PdfInteger(8));
		inline.put("CS", new PdfName("RGB"));
		inline.setData(new byte[] { 0, 0, (byte) 255, (byte) 255, (byte) 255, 0 });

		ImageDecoder decoder = new ImageFactory().createInlineImage(inline, resources(), context);
		BufferedImage img = decoder.createImage();

		// Pixel 0 is 0,0,255 (blue) and pixel 1 is 255,255,0 (yellow).
		assertEquals(0x0000FF, img.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xFFFF00, img.getRGB(1, 0) & 0xFFFFFF);
	}

	@Test
	void indexedImageUsesItsPalette() throws Exception {
		PdfArray cs = new PdfArray();
		cs.add(new PdfName("Indexed"));
		cs.add(new PdfName("DeviceRGB"));
		// The highest index is 1, so the lookup string holds two RGB entries: 0,128,0 and
		// 255,0,255.
		cs.add(new PdfInteger(1));
		cs.add(new PDFString(new byte[] { 0, (byte) 128, 0, (byte) 255, 0, (byte) 255 }));
		PDFStream stream = new PDFStream();
		stream.put("Width", new PdfInteger(4));
		stream.put("Height", new PdfInteger(1));
		stream.put("BitsPerComponent", new PdfInteger(2));
		stream.put("ColorSpace", cs);
		// Indexes 0, 1, 1, 0.
		stream.setData(new byte[] { 0x14 });

		// In bits 0x14 is 00010100, read two bits at a time.
		BufferedImage img = new ImageFactory().loadImage(stream, resources(), context).createImage();

		assertEquals(0x008000, img.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xFF00FF, img.getRGB(1, 0) & 0xFFFFFF);
		assertEquals(0xFF00FF, img.getRGB(2, 0) & 0xFFFFFF);
		assertEquals(0x008000, img.getRGB(3, 0) & 0xFFFFFF);
	}

	@Test
	void imageMaskBecomesAStencilAndXObjectsAreCachedByReference() throws Exception {
		PDFStream stream = new PDFStream();
		stream.put("Width", new PdfInteger(8));
		stream.put("Height", new PdfInteger(1));
		stream.put("ImageMask", new PdfBoolean(true));
		stream.setData(new byte[] { 0x0F });
		// The reference, object 12 generation 0, is the cache key, so the second loadImage below
		// returns the very same decoder.
		stream.setReference(new PDFReference(null, 12, 0));

		ImageFactory factory = new ImageFactory();
		ImageDecoder decoder = factory.loadImage(stream, resources(), context);

		assertTrue(decoder instanceof StencilImage);
		assertSame(decoder, factory.loadImage(stream, resources(), context));
		// The first sample is 0, which a stencil paints, so the pixel is opaque.
		assertEquals(0xFF, decoder.createImage().getRGB(0, 0) >>> 24);
	}

	@Test
	void unreadableImageGivesABlankImageOfItsSize() throws Exception {
		PDFStream stream = new PDFStream();
		stream.put("Width", new PdfInteger(3));
		stream.put("Height", new PdfInteger(2));
		stream.put("BitsPerComponent", new PdfInteger(8));
		// The colour space cannot be resolved, yet loadImage still returns a decoder instead of
		// throwing, and that decoder draws a transparent image of the declared 3 x 2 size.
		stream.put("ColorSpace", new PdfName("NoSuchSpace"));
		stream.setData(new byte[6]);

		ImageDecoder decoder = new ImageFactory().loadImage(stream, resources(), context);
		BufferedImage img = decoder.createImage();

		assertEquals(3, img.getWidth());
		assertEquals(2, img.getHeight());
		assertEquals(0, img.getRGB(1, 1) >>> 24);
	}
}
