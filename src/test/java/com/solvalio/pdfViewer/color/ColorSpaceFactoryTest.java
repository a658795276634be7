/*
 * Builds color spaces through ColorSpaceFactory.createColorSpace, from a PdfName or from a
 * PdfArray whose first item names the family. Each space is checked through toRGB. Every call
 * passes null as the second argument and a FormFieldContext built once per test instance.
 */
package com.solvalio.pdfViewer.color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;

import org.junit.jupiter.api.Test;

/**
 * Builds color spaces from the names and arrays of a page, as content and images give them.
 */
public class ColorSpaceFactoryTest {
	private final ColorSpaceFactory factory = new ColorSpaceFactory();
	private final com.solvalio.pdfViewer.resources.FormFieldContext context = new com.solvalio.pdfViewer.resources.FormFieldContext();

	/**
	 * Strings become PdfName; anything else is cast to PdfObject and added as given.
	 */
	private PdfArray names(Object... items) {
		PdfArray a = new PdfArray();
		for (Object o : items)
			a.add(o instanceof String ? new PdfName((String) o) : (com.solvalio.pdf.objects.PdfObject) o);
		return a;
	}

	@Test
	public void unusableIccProfileFallsBackToAlternateThenToN() throws PDFException {
		// Three bytes make no usable ICC profile. With no Alternate, the component count N of 4
		// picks the CMYK singleton.
		com.solvalio.pdf.objects.PDFStream bad = new com.solvalio.pdf.objects.PDFStream();
		bad.setData(new byte[] { 1, 2, 3 });
		bad.put("N", new com.solvalio.pdf.objects.PdfInteger(4));
		assertSame(CmykColorSpace.getInstance(), factory.createColorSpace(names("ICCBased", bad), null, context));
		com.solvalio.pdf.objects.PDFStream withAlternate = new com.solvalio.pdf.objects.PDFStream();
		withAlternate.setData(new byte[] { 1, 2, 3 });
		withAlternate.put("N", new com.solvalio.pdf.objects.PdfInteger(4));
		withAlternate.put("Alternate", new PdfName("DeviceGray"));
		// Once an Alternate is given, it is chosen over N: DeviceGray here, even though N is 4.
		assertSame(GrayColorSpace.getInstance(), factory.createColorSpace(names("ICCBased", withAlternate), null, context));
	}

	@Test
	public void indexedTableShorterThanHivalLeavesTheRestBlack() throws PDFException {
		// Hival 2 allows indexes 0 to 2, which need 9 table bytes. The 3 given make index 0 green,
		// and index 2 lies past the table, so it is black.
		PdfColorSpace cs = factory.createColorSpace(
				names("Indexed", "DeviceRGB", new com.solvalio.pdf.objects.PdfInteger(2), new com.solvalio.pdf.objects.PDFString(new byte[] { 0, (byte) 255, 0 })),
				null, context);
		assertEquals(0x00ff00, rgb(cs, 0f));
		assertEquals(0x000000, rgb(cs, 2f));
	}

	@Test
	public void separationBuildsItsTintTransform() throws PDFException {
		// A type 2 function with N 1 goes linearly from C0 at tint 0 to C1 at tint 1. Tint 1 gives
		// CMYK 0 1 1 0, which is red; tint 0 gives no ink, which is white.
		PdfArray c0 = array(0f, 0f, 0f, 0f), c1 = array(0f, 1f, 1f, 0f), domain = array(0f, 1f);
		com.solvalio.pdf.objects.PdfDictionary fn = new com.solvalio.pdf.objects.PdfDictionary();
		fn.put("FunctionType", new com.solvalio.pdf.objects.PdfInteger(2));
		fn.put("Domain", domain);
		fn.put("C0", c0);
		fn.put("C1", c1);
		fn.put("N", new PdfReal(1));
		PdfColorSpace cs = factory.createColorSpace(names("Separation", "Red", "DeviceCMYK", fn), null, context);
		assertEquals(0xff0000, rgb(cs, 1f));
		assertEquals(0xffffff, rgb(cs, 0f));
	}

	@Test
	public void unknownNamesFail() {
		// Both a bare name the factory doesn't know (with null as the second argument) and an
		// array of an unknown family throw PDFException.
		org.junit.jupiter.api.Assertions.assertThrows(PDFException.class, () -> factory.createColorSpace(new PdfName("CS9"), null, context));
		org.junit.jupiter.api.Assertions.assertThrows(PDFException.class, () -> factory.createColorSpace(names("Frobnicate"), null, context));
	}

	/**
	 * Masks off the alpha byte so results compare as 0xRRGGBB.
	 */
	private static int rgb(ColorConverter cs, float... c) {
		return cs.toRGB(c) & 0xffffff;
	}

	private static PdfArray array(float... values) {
		PdfArray a = new PdfArray();
		for (float v : values)
			a.add(new PdfReal(v));
		return a;
	}
}
