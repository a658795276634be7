/*
 * Defines the behaviour every PDF value shares: writing in PDF syntax, typed accessors that throw
 * for the wrong kind, text views that all lead to getStringValue, and type tests. Subclasses
 * override only what applies to them, so the defaults describe a value that is no keyword, name or
 * number. getType classifies by runtime class, and contentEquals and toXml build on it, so a new
 * subclass must be placed in that chain. toPdfSyntax renders through write with no encryption, for
 * callers that need the bytes or the text.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;
import com.solvalio.xml.XmlElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Base of the PDF object model: dictionaries, arrays, names, strings, numbers, booleans, null,
 * references, streams, and the keywords the parser reads between them.
 */
public abstract class PdfObject {
	/**
	 * These are the codes getType returns; contentEquals requires equal codes before it casts
	 * either side.
	 */
	public static final int TYPE_NULL = 0;
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_NAME = 4;
	public static final int TYPE_ARRAY = 5;
	public static final int TYPE_DICTIONARY = 6;
	public static final int TYPE_STREAM = 7;
	public static final int TYPE_REFERENCE = 8;
	public static final int TYPE_KEYWORD = 9;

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

	public String stringValue() {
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

	/**
	 * Forgets the indirect reference a dictionary, stream or array was stored under, so a copy of
	 * it placed elsewhere is an object of its own.
	 */
	public void detach() {
		// Only containers carry a reference, so for any other object this does nothing.
		if (this instanceof PDFContainer) {
			((PDFContainer) this).setReference(null);
		}
	}

	/**
	 * The object itself; a reference gives the object it points at.
	 */
	public PdfObject resolve() throws PDFException {
		return this;
	}

	/**
	 * The PDF type of the object, one of the TYPE_ constants.
	 */
	public int getType() {
		// Order matters where classes nest: streams are tested ahead of dictionaries, and PdfEof,
		// being a PdfKeyword, comes out as TYPE_KEYWORD.
		if (this instanceof PDFStream) {
			return TYPE_STREAM;
		} else if (this instanceof PdfDictionary) {
			return TYPE_DICTIONARY;
		} else if (this instanceof PdfArray) {
			return TYPE_ARRAY;
		} else if (this instanceof PdfName) {
			return TYPE_NAME;
		} else if (this instanceof PDFString) {
			return TYPE_STRING;
		} else if (this instanceof PdfNumber) {
			return TYPE_NUMBER;
		} else if (this instanceof PdfBoolean) {
			return TYPE_BOOLEAN;
		} else if (this instanceof PDFReference) {
			return TYPE_REFERENCE;
		} else if (this instanceof PdfKeyword) {
			return TYPE_KEYWORD;
		}
		// Any class not tested above falls through to TYPE_NULL.
		return TYPE_NULL;
	}

	/**
	 * True when obj holds the same PDF content: references on either side are followed, and
	 * dictionaries, arrays and streams are compared entry by entry (streams also by their data).
	 */
	public boolean contentEquals(PdfObject obj) throws PDFException {
		return contentEquals(this, obj, new IdentityHashMap<PdfObject, PdfObject>());
	}

	/**
	 * @param compared pairs being compared further up, taken as equal so cycles end.
	 */
	private static boolean contentEquals(PdfObject a, PdfObject b, Map<PdfObject, PdfObject> compared) throws PDFException {
		// References are followed on both sides first, so a reference and the direct object it
		// points at compare equal.
		a = a != null ? a.resolve() : null;
		b = b != null ? b.resolve() : null;
		if (a == b) {
			return true;
		}
		// The types are compared before any cast, so the casts below always fit both sides.
		if (a == null || b == null || a.getType() != b.getType()) {
			return false;
		}
		// The same pair is already being compared higher up; answering true lets a cycle end, e.g.
		// a dictionary that refers to itself.
		if (compared.get(a) == b) {
			return true;
		}
		if (a instanceof PdfDictionary) {
			PdfDictionary da = (PdfDictionary) a;
			PdfDictionary db = (PdfDictionary) b;
			// Equal sizes, together with every key of da being found in db, make the key sets
			// equal.
			if (da.size() != db.size()) {
				return false;
			}
			// The pair is recorded before its entries are visited, so a path leading back to it
			// stops at the check above.
			compared.put(a, b);
			for (java.util.Enumeration<String> e = da.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				if (!db.containsKey(key) || !contentEquals(da.getEntry(key), db.getEntry(key), compared)) {
					return false;
				}
			}
			// Matching dictionaries are not enough for streams; their raw bytes must match as
			// well.
			return !(a instanceof PDFStream) || java.util.Arrays.equals(((PDFStream) a).getRawData(), ((PDFStream) b).getRawData());
		}
		if (a instanceof PdfArray) {
			PdfArray aa = (PdfArray) a;
			PdfArray ab = (PdfArray) b;
			if (aa.size() != ab.size()) {
				return false;
			}
			compared.put(a, b);
			for (int i = 0; i < aa.size(); i++) {
				if (!contentEquals(aa.getEntry(i), ab.getEntry(i), compared)) {
					return false;
				}
			}
			return true;
		}
		// Everything else falls to equals: numbers compare by value, so PdfInteger 2 equals
		// PdfReal 2.0.
		return a.isEqualTo(b);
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
			// No handler and object number -1, so the syntax comes out unencrypted.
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
		// Converts the bytes with the platform's default charset before appending them.
		writer.appendText(new String(toPdfSyntax()));
	}

	/**
	 * The object as an XML element named by its type (NAME, INT, FIXED, BOOL, NULL; DICT, ARRAY,
	 * STREAM and STRING in their classes), with the key it is stored under in a KEY attribute and
	 * a simple value in a VAL attribute.
	 */
	public XmlElement toXml(String key) throws PDFException {
		String type;
		switch (getType()) {
		case TYPE_NAME:
			type = "NAME";
			break;
		case TYPE_NUMBER:
			// The integral flag, not the value, picks the element: a PdfReal 3.0 is FIXED with VAL
			// "3".
			type = ((PdfNumber) this).integral ? "INT" : "FIXED";
			break;
		case TYPE_BOOLEAN:
			type = "BOOL";
			break;
		default:
			type = "NULL";
		}
		XmlElement item = new XmlElement(type);
		if (key != null) {
			item.setAttribute("KEY", key);
		}
		// Only a null gets no VAL. A number gives its written form and a name gives its text
		// without the slash.
		if (getType() != TYPE_NULL) {
			item.setAttribute("VAL", getStringValue());
		}
		return item;
	}
}
