/*
 * Names an object of a document by number and generation, writes itself as "n g R", and resolves
 * to its object through the document it was made for; a reference with no document resolves to
 * null.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;

import java.io.IOException;

/**
 * An indirect reference "n g R" to an object of a document.
 */
public class PDFReference extends PdfObject {
	/**
	 * May be null; getObject then returns null without looking anything up.
	 */
	private final XRefDocumentLoader document;
	private final int objectNumber;
	private final int generation;

	public PDFReference(XRefDocumentLoader document, int objectNumber, int generation) {
		this.document = document;
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	public XRefDocumentLoader getDocument() {
		return document;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	/**
	 * Same value as getGeneration.
	 */
	public int getGenerationNumber() {
		return generation;
	}

	/**
	 * The object referred to, or null when the document has no such object.
	 */
	public PdfObject getObject() throws PDFException {
		if (document == null) {
			return null;
		}
		return document.getObject(this);
	}

	@Override
	public PdfObject resolve() throws PDFException {
		return getObject();
	}

	/**
	 * The XML of the object referred to; nothing when there is no such object.
	 */
	@Override
	public com.solvalio.xml.XmlElement toXml(String key) throws PDFException {
		PdfObject obj = getObject();
		return obj != null ? obj.toXml(key) : null;
	}

	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum) throws IOException {
		// The handler and numbers are ignored, since the text of a reference is written as it is.
		writer.writeString(toString());
	}

	/**
	 * References are equal when they have the same numbers and belong to the same document.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PDFReference)) {
			return false;
		}
		PDFReference ref = (PDFReference) obj;
		return ref.objectNumber == objectNumber && ref.generation == generation && ref.document == document;
	}

	@Override
	public int hashCode() {
		// Leaves out the document, which equals still compares; references with the same numbers
		// from two documents share a hash but stay unequal, e.g. 5 0 R hashes to 5*31+0 = 155 in
		// both.
		return objectNumber * 31 + generation;
	}

	@Override
	public String toString() {
		return objectNumber + " " + generation + " R";
	}
}
