/*
 * Holds an ordered list of PDF objects, written as "[a b c]". An array can receive objects meant
 * to become indirect objects before it belongs to a document: addIndirect keeps them inline and
 * listed, and when setReference later gives the array a reference in a document, storeIndirect
 * swaps each for a new reference and passes down into direct child arrays and dictionaries.
 * Decryption, XML output and reference remapping likewise walk the elements.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;
import com.solvalio.pdf.writer.ObjectWriter;

import com.solvalio.xml.XmlElement;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A PDF array. get resolves indirect references to the objects they point at; getEntry returns
 * the element as stored.
 */
public class PdfArray extends PdfObject implements PDFContainer, CopyableObject {
	protected Vector<PdfObject> elements = new Vector<PdfObject>();
	/**
	 * Set once the array is stored as an indirect object; its document decides whether addIndirect
	 * can add at once.
	 */
	private PDFReference reference;

	/**
	 * The elements that become indirect objects of the document this array joins (see
	 * addIndirect); null when there are none.
	 */
	private Vector<PdfObject> pendingIndirect;

	public PdfArray() {
	}

	public void add(PdfObject obj) {
		elements.add(obj);
	}

	public void add(int index, PdfObject obj) {
		elements.add(index, obj);
	}

	/**
	 * Stores obj as a new indirect object of the document this array is stored in, and adds the
	 * reference to it. An array not stored in a document holds obj itself until it (or the
	 * dictionary or array holding it) joins a document, when obj becomes an indirect object
	 * there; null is returned then.
	 */
	public PDFReference addIndirect(PdfObject obj) throws PDFException {
		// Both checks matter: a reference made without a document cannot take new objects either.
		if (reference == null || reference.getDocument() == null) {
			add(obj);
			if (pendingIndirect == null)
				pendingIndirect = new Vector<PdfObject>();
			pendingIndirect.add(obj);
			return null;
		}
		PDFReference ref = reference.getDocument().addObject(obj);
		add(ref);
		return ref;
	}

	/**
	 * Adds the objects held for addIndirect to the document as indirect objects, puts their
	 * references in their place, and does the same in the arrays and dictionaries held directly.
	 */
	void storeIndirect(ObjectWriter writer) {
		if (pendingIndirect != null) {
			// The list is taken and cleared first, so a second call does not add the same objects
			// again.
			Vector<PdfObject> objects = pendingIndirect;
			pendingIndirect = null;
			for (PdfObject obj : objects) {
				for (int i = 0; i < elements.size(); i++) {
					// Matched by identity, not equals: if one object was added twice through
					// addIndirect, the first pass replaces its first place and the second pass,
					// finding that now a reference, replaces the second. An object removed
					// meanwhile is not found and not added.
					if (elements.get(i) == obj) {
						elements.set(i, writer.addObject(obj));
						break;
					}
				}
			}
		}
		for (int i = 0; i < elements.size(); i++) {
			PdfObject value = elements.get(i);
			// Containers with their own reference are left to their own setReference.
			if (value instanceof PdfDictionary && ((PdfDictionary) value).getReference() == null)
				((PdfDictionary) value).storeIndirect(writer);
			else if (value instanceof PdfArray && ((PdfArray) value).getReference() == null)
				((PdfArray) value).storeIndirect(writer);
		}
	}

	public void set(int index, PdfObject obj) {
		elements.set(index, obj);
	}

	public PdfObject remove(int index) {
		return elements.remove(index);
	}

	public int size() {
		return elements.size();
	}

	public PdfObject getEntry(int index) {
		return elements.get(index);
	}

	public PdfObject getRaw(int index) {
		return getEntry(index);
	}

	/**
	 * The element at index, with a reference resolved to its object (null when the reference
	 * points at no object).
	 */
	public PdfObject get(int index) throws PDFException {
		PdfObject obj = elements.get(index);
		if (obj instanceof PDFReference) {
			return ((PDFReference) obj).getObject();
		}
		return obj;
	}

	@Override
	public void setReference(PDFReference reference) {
		this.reference = reference;
		if (reference != null && reference.getDocument() != null)
			storeIndirect(reference.getDocument());
	}

	@Override
	public PDFReference getReference() {
		return reference;
	}

	/**
	 * Replaces each reference that is a key of map by its value, here and in the arrays and
	 * dictionaries held directly.
	 */
	public void remapReferences(Hashtable map) {
		for (int i = 0; i < elements.size(); i++) {
			PdfObject obj = elements.get(i);
			if (obj instanceof PDFReference) {
				// Lookup goes by PDFReference.equals, so a key matches only a reference with the
				// same numbers and document.
				if (map.containsKey(obj)) {
					elements.set(i, (PdfObject) map.get(obj));
				}
			} else if (obj instanceof PdfArray) {
				((PdfArray) obj).remapReferences(map);
			} else if (obj instanceof PdfDictionary) {
				((PdfDictionary) obj).remapReferences(map);
			}
		}
	}

	@Override
	public XmlElement toXml(String key) throws PDFException {
		XmlElement item = new XmlElement("ARRAY");
		if (key != null) {
			item.setAttribute("KEY", key);
		}
		for (int i = 0; i < elements.size(); i++) {
			XmlElement child = elements.get(i).toXml(null);
			// A reference to a missing object gives no XML and is left out rather than written as
			// an empty child.
			if (child != null) {
				item.addChild(child);
			}
		}
		return item;
	}

	@Override
	public void decrypt(EncryptionHandler securityHandler, int objNum, int genNum) throws PDFException {
		for (int i = 0; i < elements.size(); i++) {
			elements.get(i).decrypt(securityHandler, objNum, genNum);
		}
	}

	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum)
			throws IOException, PDFException {
		writer.write('[');
		for (int i = 0; i < elements.size(); i++) {
			if (i > 0) {
				writer.write(' ');
			}
			elements.get(i).write(writer, securityHandler, objNum, genNum);
		}
		writer.write(']');
	}

	/**
	 * Copies the array and the arrays and dictionaries in it; references are shared, not followed.
	 */
	@Override
	public PdfObject copy() {
		PdfArray copy = new PdfArray();
		for (int i = 0; i < elements.size(); i++) {
			PdfObject obj = elements.get(i);
			// Streams held directly are copied with their data, since PDFStream is a dictionary
			// and so copyable; the copy has no reference and holds no pending objects.
			copy.add(obj instanceof CopyableObject ? ((CopyableObject) obj).copy() : obj);
		}
		return copy;
	}

	@Override
	public String toString() {
		return new String(toPdfSyntax());
	}
}
