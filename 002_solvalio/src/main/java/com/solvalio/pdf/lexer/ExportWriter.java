/*
 * Copies a graph of PDF objects into a target writer. addObject stores an object, then
 * copyReferenced walks its dictionaries and arrays. Each reference to another document is swapped
 * for the one returned by copyOf, which copies the referenced object once, stores it, and walks
 * the copy in turn. The copies table is shared state that keeps each source object copied only
 * once across calls.
 */
package com.solvalio.pdf.lexer;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.CopyableObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.writer.PdfWriter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Takes objects of a document (annotation dictionaries, their appearance streams) into a file of
 * their own, such as an FDF file: an object added is stored in the file's writer, and the
 * indirect objects of the document it uses are copied into the file with it, each once, the
 * references to them changed to their copies. The document itself is left as it is.
 */
public class ExportWriter {
	private PdfWriter writer;

	/**
	 * The copies made so far: the object of the document, and the reference of its copy.
	 */
	private Hashtable<PdfObject, PDFReference> copies = new Hashtable<PdfObject, PDFReference>();

	public ExportWriter(PdfWriter writer) {
		this.writer = writer;
	}

	/**
	 * Stores obj in the file as a new indirect object, with copies of the objects it uses.
	 */
	public PDFReference addObject(PdfObject obj) throws PDFException {
		PDFReference ref = writer.addObject(obj);
		copyReferenced(obj);
		return ref;
	}

	/**
	 * Replaces the references that obj (a dictionary or array) holds to objects of another
	 * document by references to copies of them in the file, going down into what it holds.
	 */
	private void copyReferenced(PdfObject obj) throws PDFException {
		if (obj instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) obj;
			for (Enumeration<String> keys = dict.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				PdfObject value = dict.getEntry(key);
				// Direct values that are dictionaries or arrays are walked too, since references
				// can sit at any depth.
				if (value instanceof PDFReference)
					dict.put(key, copyOf((PDFReference) value));
				else
					copyReferenced(value);
			}
		} else if (obj instanceof PdfArray) {
			PdfArray array = (PdfArray) obj;
			for (int i = 0; i < array.size(); i++) {
				PdfObject value = array.getEntry(i);
				if (value instanceof PDFReference)
					array.set(i, copyOf((PDFReference) value));
				else
					copyReferenced(value);
			}
		}
	}

	/**
	 * The reference, in the file, of the copy of what ref points at; a reference of the file
	 * itself stays as it is.
	 */
	private PdfObject copyOf(PDFReference ref) throws PDFException {
		if (ref.getDocument() == writer)
			return ref;
		PdfObject target = ref.getObject();
		// A reference that resolves to nothing is left unchanged.
		if (target == null)
			return ref;
		PDFReference copyRef = copies.get(target);
		if (copyRef == null) {
			// Objects that are CopyableObject are copied; any other object is stored as it is.
			PdfObject copy = target instanceof CopyableObject ? ((CopyableObject) target).copy() : target;
			copyRef = writer.addObject(copy);
			// The copy is recorded before it is walked, so a reference cycle back to target finds
			// this entry and ends instead of copying forever.
			copies.put(target, copyRef);
			copyReferenced(copy);
		}
		return copyRef;
	}
}
