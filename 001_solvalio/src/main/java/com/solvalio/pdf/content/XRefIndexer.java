/*
 * Recovers a cross-reference index by loading the entire file into memory and scanning it byte by
 * byte for obj, trailer and xref, each required to stand between separators. For obj it walks back
 * over the generation and object number and records a lazily parsed entry at the object's start,
 * noting whether its dictionary names /XRef. Trailers are parsed and merged in file order. The
 * buffer is dropped when the scan ends.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Rebuilds the cross-reference table of a document whose table cannot be read, by scanning the
 * whole file for "n g obj" headers and trailer dictionaries.
 */
public class XRefIndexer {
	private static final byte[] OBJ = "obj".getBytes();
	private static final byte[] TRAILER = "trailer".getBytes();
	private static final byte[] XREF = "xref".getBytes();
	private static final byte[] XREF_TYPE = "/XRef".getBytes();
	private static final byte[] ENDOBJ = "endobj".getBytes();
	private static final byte[] STREAM = "stream".getBytes();

	private byte[] data;

	/**
	 * Returns, in the fields of XRefData: objectCache, an entry for every object found (a later
	 * object of the same number and generation replaces an earlier one, as in an updated file);
	 * trailer, the trailer dictionaries found merged, later keys winning (null when there is
	 * none); offset, the position of the last "xref" table (-1 when there is none);
	 * objectNumber, the position of the last cross-reference stream object (-1 when there is
	 * none); generation, the highest object number found.
	 */
	public XRefData index(XRefDocumentLoader document, PdfDataSource source) throws IOException {
		XRefData result = new XRefData();
		// A read that returns nothing before the buffer is full ends the loop, leaving the
		// remaining bytes zero.
		data = new byte[(int) source.length()];
		int read = 0;
		while (read < data.length) {
			int n = source.readAt(read, data, read, data.length - read);
			if (n <= 0) {
				break;
			}
			read += n;
		}

		int maxObjectNumber = 0;
		for (int i = 0; i < data.length; i++) {
			if (isKeywordAt(i, OBJ)) {
				// Trace for 12 0 obj: genEnd lands on the 0, genStart on the space before it,
				// numEnd on the 2 and numStart just before the 1, so the number comes from 12 and
				// the generation from 0.
				int genEnd = skipWhitespaceBack(i - 1);
				int genStart = skipDigitsBack(genEnd);
				int numEnd = genStart < genEnd ? skipWhitespaceBack(genStart) : genStart;
				int numStart = skipDigitsBack(numEnd);
				// All three ranges must be non-empty and the number must start the file or follow
				// a separator, so text such as x12 0 obj or a lone 0 obj is not recorded.
				if (genStart < genEnd && numEnd < genStart && numStart < numEnd && (numStart < 0 || isSeparator(data[numStart]))) {
					int objNumber = parseInt(numStart + 1, numEnd);
					int generation = parseInt(genStart + 1, genEnd);
					if (objNumber > 0) {
						result.objectCache.put(new PDFReference(document, objNumber, generation), new SoftObjectRef(numStart + 1));
						maxObjectNumber = Math.max(maxObjectNumber, objNumber);
						if (isXRefStream(i + OBJ.length)) {
							result.objectNumber = numStart + 1;
						}
					}
				}
			} else if (isKeywordAt(i, TRAILER)) {
				// Only PDFException is caught here; an IOException from the source ends the whole
				// index call.
				try {
					PdfObject trailer = PdfObjectParser.parseObject(source.openStream(i + TRAILER.length), document);
					if (trailer instanceof PdfDictionary) {
						result.trailer = merge(result.trailer, (PdfDictionary) trailer);
					}
				} catch (PDFException e) {
					// A damaged trailer is passed over
				}
			} else if (isKeywordAt(i, XREF)) {
				// Because the whole file is scanned, the last table seen wins; startxref is not
				// matched, since its xref follows a letter.
				result.offset = i;
			}
		}
		result.generation = maxObjectNumber;
		data = null;
		return result;
	}

	/**
	 * Keys of newer replace those of older.
	 */
	private PdfDictionary merge(PdfDictionary older, PdfDictionary newer) {
		if (older == null) {
			return newer;
		}
		for (Enumeration e = newer.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			older.put(key, newer.getEntry(key));
		}
		return older;
	}

	/**
	 * True when /XRef appears in the object's dictionary, before its stream data or its end.
	 */
	private boolean isXRefStream(int pos) {
		for (int i = pos; i < data.length; i++) {
			// Stopping at stream or endobj keeps a /XRef belonging to a later object from being
			// credited to this one.
			if (matchesAt(i, STREAM) || matchesAt(i, ENDOBJ)) {
				return false;
			}
			// A following separator is required, so /XRefStm is not taken for /XRef.
			if (matchesAt(i, XREF_TYPE) && (i + XREF_TYPE.length >= data.length || isSeparator(data[i + XREF_TYPE.length]))) {
				return true;
			}
		}
		return false;
	}

	private boolean isKeywordAt(int pos, byte[] keyword) {
		return matchesAt(pos, keyword) && (pos == 0 || isSeparator(data[pos - 1]))
				&& (pos + keyword.length >= data.length || isSeparator(data[pos + keyword.length]));
	}

	private boolean matchesAt(int pos, byte[] bytes) {
		if (pos + bytes.length > data.length) {
			return false;
		}
		for (int i = 0; i < bytes.length; i++) {
			if (data[pos + i] != bytes[i]) {
				return false;
			}
		}
		return true;
	}

	private static boolean isSeparator(byte b) {
		return PdfLexer.isWhitespaceOrDelimiter(b);
	}

	private int skipWhitespaceBack(int pos) {
		while (pos >= 0 && PdfLexer.isWhitespace(data[pos])) {
			pos--;
		}
		return pos;
	}

	/**
	 * The position before the digits that end at pos.
	 */
	private int skipDigitsBack(int pos) {
		while (pos >= 0 && data[pos] >= '0' && data[pos] <= '9') {
			pos--;
		}
		return pos;
	}

	private int parseInt(int start, int end) {
		long val = 0;
		// Digits are added only while the value fits in an int; a longer run is capped at
		// Integer.MAX_VALUE instead of wrapping.
		for (int i = start; i <= end && val <= Integer.MAX_VALUE; i++) {
			val = val * 10 + (data[i] - '0');
		}
		return (int) Math.min(val, Integer.MAX_VALUE);
	}
}
