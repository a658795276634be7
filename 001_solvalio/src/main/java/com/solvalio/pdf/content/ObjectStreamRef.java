/*
 * Gives access to the objects packed in one object stream of a document. The first request fetches
 * the stream object through the document, decodes its data and indexes the header pairs of object
 * number and offset. Later requests reuse that index and data through a soft reference, so under
 * memory pressure the work is done again on the next call. Each object is parsed from its offset
 * with the document's own parser.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * An object stream of a document (/Type /ObjStm), shared by the entries of the objects stored
 * in it. Its data is decoded when an object is first asked for, and kept while memory allows.
 */
public class ObjectStreamRef {
	private final int objStmNumber;
	private final XRefDocumentLoader document;
	/**
	 * Cleared by the garbage collector when memory runs short; getContents then rebuilds it from
	 * the document.
	 */
	private SoftReference<Contents> cache;

	/**
	 * The decoded data, and the offset in it of each object by object number.
	 */
	private static class Contents {
		byte[] data;
		Map<Integer, Integer> offsets = new HashMap<Integer, Integer>();
	}

	public ObjectStreamRef(int objStmNumber, XRefDocumentLoader document) {
		this.objStmNumber = objStmNumber;
		this.document = document;
	}

	/**
	 * The object numbered objNumber in this stream, or null when the stream does not hold it.
	 */
	public PdfObject getObject(int objNumber) throws PDFException {
		Contents contents = getContents();
		Integer offset = contents.offsets.get(objNumber);
		if (offset == null) {
			return null;
		}
		// The parser is given everything from the offset to the end of the data, since the header
		// records offsets but no lengths.
		PdfInputStream in = new ByteArrayPdfStream(contents.data, offset, contents.data.length - offset);
		return PdfObjectParser.parseObject(in, document);
	}

	private Contents getContents() throws PDFException {
		Contents contents = cache != null ? cache.get() : null;
		if (contents != null) {
			return contents;
		}

		// The object stream itself is always looked up with generation 0.
		PdfObject obj = document.getObject(new PDFReference(document, objStmNumber, 0));
		if (!(obj instanceof PDFStream)) {
			throw new PDFException("Object stream " + objStmNumber + " not found");
		}
		PDFStream stream = (PDFStream) obj;
		PdfObject n = stream.get("N");
		PdfObject first = stream.get("First");
		if (!(n instanceof PdfInteger) || !(first instanceof PdfInteger)) {
			throw new PDFException("Invalid object stream " + objStmNumber);
		}

		contents = new Contents();
		contents.data = stream.getDecodedData();

		// The header holds N pairs of object number and offset, the offsets counted from First
		PdfInputStream in = new ByteArrayPdfStream(contents.data);
		LinkedList tokens = new LinkedList();
		int firstOffset = first.intValue();
		// Example: with First 50 and a header of 12 0 13 17, object 12 is indexed at 50 and object
		// 13 at 67. A pair that is not two integers ends the scan, leaving any later objects
		// unindexed.
		for (int i = 0; i < n.intValue(); i++) {
			PdfObject num = PdfObjectParser.readToken(in, tokens);
			PdfObject off = PdfObjectParser.readToken(in, tokens);
			if (!(num instanceof PdfInteger) || !(off instanceof PdfInteger)) {
				break;
			}
			// The first occurrence of an object number counts
			if (!contents.offsets.containsKey(num.intValue())) {
				contents.offsets.put(num.intValue(), firstOffset + off.intValue());
			}
		}

		cache = new SoftReference<Contents>(contents);
		return contents;
	}
}
