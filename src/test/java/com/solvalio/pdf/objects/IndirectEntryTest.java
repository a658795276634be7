/*
 * Checks putIndirect and addIndirect. A stream given to either is held as a direct entry until its
 * container is added to a PdfWriter, and from then on the raw entry is a reference while get still
 * returns the same stream. One test writes the document and reads it back with XRefDocumentLoader
 * to check that the references survive. The others check that a container already in a document
 * converts at once, and that a copy carries the held entries.
 */
package com.solvalio.pdf.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.writer.PdfWriter;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Objects that must be indirect (an image's /SMask, the lookup stream of an /Indexed color space)
 * put into a dictionary or array that is not stored in a document yet: they become indirect
 * objects of the document the container joins, also when it joins inside another container.
 */
public class IndirectEntryTest {

	/**
	 * Every test gets a new writer built from a two-string ID array, so no objects are shared
	 * between tests.
	 */
	private static PdfWriter newDocument() {
		PdfArray id = new PdfArray();
		id.add(new PDFString("0123456789abcdef".getBytes()));
		id.add(new PDFString("0123456789abcdef".getBytes()));
		return new PdfWriter(id);
	}

	@Test
	void entriesHeldForADocumentBecomeIndirectWhenTheContainerJoinsIt() throws Exception {
		PdfWriter w = newDocument();

		PDFStream mask = new PDFStream();
		mask.setStreamData(new byte[] { 1, 2, 3 }, null);
		PDFStream lookup = new PDFStream();
		lookup.setStreamData(new byte[] { 0, 0, 0, (byte) 255, (byte) 255, (byte) 255 }, null);

		PdfDictionary image = new PdfDictionary();
		image.putIndirect("SMask", mask);
		PdfArray indexed = new PdfArray();
		indexed.add(new PdfName("Indexed"));
		indexed.add(new PdfName("DeviceRGB"));
		indexed.add(new PdfNumber(1));
		// The array is not in a document yet, so there is no reference to return, and the result
		// is null.
		assertNull(indexed.addIndirect(lookup));
		image.put("ColorSpace", indexed);
		// held as they are until the image joins a document
		assertSame(mask, image.getEntry("SMask"));
		assertSame(lookup, indexed.getEntry(3));

		// indexed is nested inside image, so adding image converts the lookup inside indexed as
		// well.
		PDFReference imageRef = w.addObject(image);

		assertTrue(image.getEntry("SMask") instanceof PDFReference);
		assertSame(mask, image.get("SMask"));
		assertTrue(indexed.getEntry(3) instanceof PDFReference);
		assertSame(lookup, indexed.get(3));

		((PdfDictionary) w.getTrailer().get("Root")).put("Img", imageRef);
		// Img is put under the catalog so the image is reachable from the trailer once the file is
		// read back.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w.write(out);
		XRefDocumentLoader read = new XRefDocumentLoader(out.toByteArray(), null);
		PdfDictionary readImage = (PdfDictionary) ((PdfDictionary) read.getTrailer().get("Root")).get("Img");
		assertTrue(readImage.getEntry("SMask") instanceof PDFReference);
		// The mask read back still holds its 3 bytes, and the lookup below its 6 bytes.
		assertEquals(3, ((PDFStream) readImage.get("SMask")).getDecodedData().length);
		PdfArray readIndexed = (PdfArray) readImage.get("ColorSpace");
		assertTrue(readIndexed.getEntry(3) instanceof PDFReference);
		assertEquals(6, ((PDFStream) readIndexed.get(3)).getDecodedData().length);
	}

	@Test
	void aDictionaryOfADocumentTakesTheEntryAtOnce() throws Exception {
		PdfWriter w = newDocument();
		PdfDictionary appearance = new PdfDictionary();
		// The dictionary is already an object of the writer, so putIndirect below can make the
		// reference at once.
		w.addObject(appearance);
		PDFStream normal = new PDFStream();
		normal.setStreamData(new byte[0], null);

		appearance.putIndirect("N", normal);
		assertTrue(appearance.getEntry("N") instanceof PDFReference);
		assertSame(normal, appearance.get("N"));
	}

	@Test
	void aCopyKeepsTheEntriesHeldForADocument() throws Exception {
		PdfDictionary image = new PdfDictionary();
		PDFStream mask = new PDFStream();
		mask.setStreamData(new byte[] { 7 }, null);
		image.putIndirect("SMask", mask);

		// The copy holds the same pending entry; adding only the copy converts the copy's entry,
		// and the original keeps the stream direct.
		PdfDictionary copy = (PdfDictionary) image.copy();
		newDocument().addObject(copy);
		assertTrue(copy.getEntry("SMask") instanceof PDFReference);
		assertSame(mask, image.getEntry("SMask"));
	}
}
