/*
 * Wraps an object so that, inside a container that belongs to no document yet, it is written
 * inline until setReference gives it a reference, and as "n g R" afterwards. Reading, decrypting
 * and XML output all go straight to the wrapped object, whether or not a reference is set.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;

import java.io.IOException;

/**
 * Holds an object meant to be stored as an indirect object, in a dictionary or array that does
 * not belong to a document yet. Once it is given a reference it is written as that reference;
 * copying the tree into a document (XRefDocumentLoader.addReference) stores the wrapped object
 * itself.
 */
public class PDFIndirectObject extends PdfObject implements WrappedObject, PDFContainer {
	/**
	 * Never replaced; a reference set later does not change what resolve and unwrap return.
	 */
	private final PdfObject object;
	private PDFReference reference;

	public PDFIndirectObject(PdfObject object) {
		this.object = object;
	}

	@Override
	public PdfObject unwrap() {
		return object;
	}

	@Override
	public void setReference(PDFReference reference) {
		this.reference = reference;
	}

	@Override
	public PDFReference getReference() {
		return reference;
	}

	@Override
	public PdfObject resolve() {
		return object;
	}

	@Override
	public void decrypt(EncryptionHandler securityHandler, int objNum, int genNum) throws PDFException {
		object.decrypt(securityHandler, objNum, genNum);
	}

	/**
	 * Writes the reference when there is one, else the wrapped object in place.
	 */
	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum)
			throws IOException, PDFException {
		if (reference != null) {
			reference.write(writer, securityHandler, objNum, genNum);
		} else {
			object.write(writer, securityHandler, objNum, genNum);
		}
	}

	@Override
	public com.solvalio.xml.XmlElement toXml(String key) throws PDFException {
		return object.toXml(key);
	}

	@Override
	public String toString() {
		// Mirrors write: a wrapper with a reference prints as "n g R", otherwise as the wrapped
		// object's own text.
		return reference != null ? reference.toString() : object.toString();
	}
}
