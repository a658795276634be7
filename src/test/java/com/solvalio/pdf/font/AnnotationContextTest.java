/*
 * Checks the names AnnotationContext gives to fonts, graphics states and XObjects it enters into a
 * form ContentStream's Resources. A reference already entered keeps its first name, and a
 * requested name is used only while it is free. Otherwise a name is generated from the category
 * prefix and the number of entries plus one, skipping names already taken.
 */
package com.solvalio.pdf.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;

class AnnotationContextTest {

	/**
	 * These are references of no document with generation 0, and two calls with the same number
	 * are compared equal at the later assertions.
	 */
	private static PDFReference ref(int number) {
		return new PDFReference(null, number, 0);
	}

	@Test
	void entersEachResourceOnceUnderANameOfItsCategory() throws Exception {
		ContentStream form = new ContentStream();
		AnnotationContext context = new AnnotationContext(form);

		// The second call repeats reference 7 and gets its earlier name F1, ignoring the requested
		// Helv. Reference 9 asks for Helv, which reference 8 took, so it gets F3 from the two
		// entries already present.
		assertEquals("F1", context.addFont(ref(7), null));
		assertEquals("F1", context.addFont(ref(7), "Helv"));
		assertEquals("Helv", context.addFont(ref(8), "Helv"));
		assertEquals("F3", context.addFont(ref(9), "Helv"));
		assertEquals("GS1", context.addGraphicsState(ref(10)));
		assertEquals("X1", context.addXObject(ref(11)));

		PdfDictionary resources = (PdfDictionary) form.get("Resources");
		assertEquals(ref(8), ((PdfDictionary) resources.get("Font")).getRaw("Helv"));
		// getResourceNames returns the same object each call, so names looked up in it reflect
		// later additions.
		assertSame(context.getResourceNames(), context.getResourceNames());
		assertEquals("GS1", context.getResourceNames().nameOf(ref(10)));
		assertEquals("F3", context.getResourceNames().nameOf(ref(9)));
		assertNull(context.getResourceNames().nameOf(ref(12)));
	}

	@Test
	void aGeneratedNameSkipsNamesAlreadyTaken() throws Exception {
		ContentStream form = new ContentStream();
		AnnotationContext context = new AnnotationContext(form);
		assertEquals("F2", context.addFont(ref(1), "F2"));
		// one entry: F2 would be next by count, but it is taken
		assertEquals("F3", context.addFont(ref(2), null));
	}

	@Test
	void aResourceOfNoKnownTypeIsEnteredAsAFont() throws Exception {
		// With no document, reference 3 resolves to nothing, and addResource files it under the
		// font prefix.
		AnnotationContext context = new AnnotationContext(new ContentStream());
		// a reference of no document resolves to nothing
		assertEquals("F1", context.addResource(ref(3), null));
	}
}
