package com.solvalio.pdf.objects;

import com.solvalio.descriptor.PDFNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base of the PDF object model: dictionaries, arrays, names, strings, numbers, booleans, null,
 * references, streams, and the keywords the parser reads between them.
 */
public abstract class PdfObject {

	/**
	 * Writes the object in PDF syntax. Strings and streams are encrypted with the handler when
	 * one is given, using the number and generation of the indirect object holding them.
	 */
	public abstract void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objNum, int genNum)
			throws IOException, PDFException;

	/**
	 * Decrypts the strings and streams in this object; objects holding neither are left as they
	 * are.
	 */
	public void decrypt(EncryptionHandler securityHandler, int objNum, int genNum) throws PDFException {
	}

	public boolean isKeyword(String keyword) {
		return false;
	}

	public boolean isToken(String keyword) {
		return isKeyword(keyword);
	}

	public boolean isName(String name) {
		return false;
	}

	/**
	 * The integer value of a number; any other object is not a number.
	 */
	public int intValue() throws PDFException {
		throw new PDFException("Not a number: " + this);
	}

	/**
	 * The value of a number; any other object is not a number.
	 */
	public double doubleValue() throws PDFException {
		throw new PDFException("Not a number: " + this);
	}

	public double getDouble() throws PDFException {
		return doubleValue();
	}

	/**
	 * The value as text: the text of a string, the name of a name (without slash), the PDF
	 * syntax of any other object.
	 */
	public String getStringValue() {
		return toString();
	}

	public String getString() {
		return getStringValue();
	}

	public String asString() {
		return getStringValue();
	}

	public String getValue() {
		return getStringValue();
	}

	/**
	 * True when the value as text is value, e.g. a name /Type0 matches "Type0".
	 */
	public boolean matches(String value) {
		return value != null && value.equals(getStringValue());
	}

	public boolean isEqualTo(PdfObject obj) {
		return equals(obj);
	}

	public String decodeString() {
		return toString();
	}

	/**
	 * The object in PDF syntax, unencrypted.
	 */
	protected byte[] toPdfSyntax() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PdfOutputWriter writer = new PdfOutputWriter(bout);
		try {
			write(writer, null, -1, 0);
			writer.flush();
		} catch (IOException e) {
			// A byte array does not fail to write
		} catch (PDFException e) {
			// Only a cipher fails, and none is used
		}
		return bout.toByteArray();
	}

	public void writeEscaped(ObjectBuffer writer) {
		writer.appendText(new String(toPdfSyntax()));
	}

	public PDFNode toObjectDescriptor(String key) throws PDFException {
		PDFNode item = new PDFNode(getClass().getSimpleName().toUpperCase());
		item.setAttribute("KEY", key);
		item.setValue(new String(toPdfSyntax()));
		return item;
	}
}
