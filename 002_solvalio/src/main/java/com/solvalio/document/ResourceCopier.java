/*
 * Copies an XObject from another document into a page's document, together with everything it
 * reaches through references. importXObject copies the stream, registers the copy with the target
 * writer and walks its entries. importObject and the two importEntries overloads then recurse
 * through dictionaries and arrays, replacing each reference with one to a fresh copy in the
 * target. Each importXObject call makes one map from source to target references, and the whole
 * walk shares it, so every object is copied once.
 */
package com.solvalio.document;

import com.solvalio.graphics.PageHelper;
import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.CopyableObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.writer.PdfWriter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Brings the resources that a copied element draws onto a page of another document.
 */
public class ResourceCopier {

	/**
	 * Copies an XObject of another document into the page's document, with every object it refers
	 * to (each once: its mask, its colour space streams, ...), names it in the page's resources and
	 * returns the name.
	 */
	public static String importXObject(PdfPage page, PDFStream xObject) throws PDFException {
		PdfWriter target = page.getDocument().getObjectWriter();
		Map<PDFReference, PDFReference> imported = new HashMap<PDFReference, PDFReference>();

		PDFStream copy = (PDFStream) xObject.copy();
		PDFReference ref = target.addObject(copy);
		// The XObject's own reference is recorded first, so an entry that points back at it
		// resolves to the copy instead of producing a second one.
		if (xObject.getReference() != null)
			imported.put(xObject.getReference(), ref);
		importEntries(copy, target, imported);

		return PageHelper.getContentState(page).writeReference(ref);
	}

	/**
	 * The object as it stands in the target document: a reference is followed, its object copied
	 * and added there (once: a reference met again, a cycle too, gives the reference made the first
	 * time); arrays and dictionaries get their entries imported.
	 */
	private static PdfObject importObject(PdfObject obj, PdfWriter target, Map<PDFReference, PDFReference> imported) throws PDFException {
		if (obj instanceof PDFReference) {
			PDFReference ref = (PDFReference) obj;
			PDFReference done = imported.get(ref);
			if (done != null)
				return done;

			PdfObject resolved = ref.getObject();
			// An object that is not a CopyableObject is added as it is, so the same instance then
			// sits in both documents.
			PdfObject copy = resolved instanceof CopyableObject ? ((CopyableObject) resolved).copy() : resolved;
			PDFReference newRef = target.addObject(copy);
			// The mapping is stored before the copy's entries are walked. A cycle that leads back
			// here then stops at the lookup above instead of recursing forever.
			imported.put(ref, newRef);
			if (copy instanceof PdfDictionary)
				importEntries((PdfDictionary) copy, target, imported);
			else if (copy instanceof PdfArray)
				importEntries((PdfArray) copy, target, imported);
			return newRef;
		} else if (obj instanceof PdfDictionary) {
			// Direct dictionaries and arrays keep their identity; their entries are replaced in
			// place.
			importEntries((PdfDictionary) obj, target, imported);
		} else if (obj instanceof PdfArray) {
			importEntries((PdfArray) obj, target, imported);
		}
		return obj;
	}

	private static void importEntries(PdfDictionary dict, PdfWriter target, Map<PDFReference, PDFReference> imported) throws PDFException {
		for (Enumeration<String> keys = dict.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			dict.put(key, importObject(dict.getRaw(key), target, imported));
		}
	}

	private static void importEntries(PdfArray array, PdfWriter target, Map<PDFReference, PDFReference> imported) throws PDFException {
		for (int i = 0; i < array.size(); i++)
			array.set(i, importObject(array.getRaw(i), target, imported));
	}
}
