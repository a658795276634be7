package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PdfObjectParser;
import com.solvalio.pdf.io.PeekableInputStream;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.CharCodeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The base of the CMaps: reads a CMap program from a stream (or from a bundled resource under
 * /cmaps) and holds the code-to-CID mappings (cidchar, cidrange, notdefchar, notdefrange) with
 * their reverse tables, and the code-to-text mappings of a ToUnicode CMap.
 */
public abstract class CMapBase {
	protected String cmapName;

	protected Hashtable<Integer, String> codeMap = new Hashtable<Integer, String>();

	protected CharCodeMap cidCharMap = new CharCodeMap();
	protected Hashtable reverseCidCharMap = new Hashtable();
	protected CodeSpaceMap cidRanges = new CodeSpaceMap();
	protected CodeSpaceMap reverseCidRanges = new CodeSpaceMap();
	protected CMapRange lastCidRange;
	protected boolean cidRangesOutOfOrder = false;

	protected CharCodeMap notdefCharMap = new CharCodeMap();
	protected Hashtable reverseNotdefCharMap = new Hashtable();
	protected CodeSpaceMap notdefRanges = new CodeSpaceMap();
	protected CodeSpaceMap reverseNotdefRanges = new CodeSpaceMap();
	protected CMapRange lastNotdefRange;
	protected boolean notdefRangesOutOfOrder = false;

	protected CMapBase(InputStream in) throws PDFException {
		if (in == null)
			throw new PDFException("CMap data not found."); //$NON-NLS-1$
		try {
			parse(in, true);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// the CMap is read; a failing close changes nothing
			}
		}
		finish();
	}

	/**
	 * Reads the bundled CMap resource of that name (e.g. "Identity-H") from /cmaps.
	 */
	protected CMapBase(String resource) throws PDFException {
		this(CMapBase.class.getResourceAsStream("/cmaps/" + resource)); //$NON-NLS-1$
	}

	protected void parse(InputStream in, boolean strict) throws PDFException {
		parse(in);
	}

	protected void parse(InputStream in) throws PDFException {
		parseCMap(in);
	}

	/**
	 * Reads the code-to-CID mappings of the CMap program.
	 */
	protected void parseCMap(InputStream in) throws PDFException {
		PeekableInputStream strm = new PeekableInputStream(in);
		LinkedList buffer = new LinkedList();
		PdfObject token = PdfObjectParser.readToken(strm, buffer);
		while (!(token instanceof PdfEof)) {
			if (token.isKeyword("endcmap")) //$NON-NLS-1$
				return;
			if (token.isKeyword("begincidchar")) //$NON-NLS-1$
				readChars(strm, buffer, "endcidchar", cidCharMap, reverseCidCharMap); //$NON-NLS-1$
			else if (token.isKeyword("beginnotdefchar")) //$NON-NLS-1$
				readChars(strm, buffer, "endnotdefchar", notdefCharMap, reverseNotdefCharMap); //$NON-NLS-1$
			else if (token.isKeyword("begincidrange")) //$NON-NLS-1$
				readRanges(strm, buffer, "endcidrange", false); //$NON-NLS-1$
			else if (token.isKeyword("beginnotdefrange")) //$NON-NLS-1$
				readRanges(strm, buffer, "endnotdefrange", true); //$NON-NLS-1$
			token = PdfObjectParser.readToken(strm, buffer);
		}
	}

	private void readChars(PeekableInputStream strm, LinkedList buffer, String end, CharCodeMap map, Hashtable reverse) throws PDFException {
		PdfObject token = PdfObjectParser.readToken(strm, buffer);
		while (!(token instanceof PdfEof) && !token.isKeyword(end)) {
			if (token instanceof PDFString) {
				long code = toCode((PDFString) token);
				PdfObject cid = PdfObjectParser.readToken(strm, buffer);
				if (!(cid instanceof PdfInteger))
					throw new PDFException("Invalid CMap mapping."); //$NON-NLS-1$
				map.put(code, Integer.valueOf(cid.intValue()));
				reverse.put(Integer.valueOf(cid.intValue()), Long.valueOf(code));
			}
			token = PdfObjectParser.readToken(strm, buffer);
		}
	}

	private void readRanges(PeekableInputStream strm, LinkedList buffer, String end, boolean notdef) throws PDFException {
		PdfObject token = PdfObjectParser.readToken(strm, buffer);
		while (!(token instanceof PdfEof) && !token.isKeyword(end)) {
			if (token instanceof PDFString) {
				PdfObject last = PdfObjectParser.readToken(strm, buffer);
				PdfObject cid = PdfObjectParser.readToken(strm, buffer);
				if (!(last instanceof PDFString) || !(cid instanceof PdfInteger))
					throw new PDFException("Invalid CMap mapping."); //$NON-NLS-1$
				CMapRange range = new CMapRange(toCode((PDFString) token), toCode((PDFString) last), cid.intValue());
				CMapRange reverse = new CMapRange(range.offset, range.offset + range.end - range.start, range.start);
				if (notdef) {
					if (lastNotdefRange != null && lastNotdefRange.compareTo(range) > 0)
						notdefRangesOutOfOrder = true;
					lastNotdefRange = range;
					notdefRanges.add(range);
					reverseNotdefRanges.add(reverse);
				} else {
					if (lastCidRange != null && lastCidRange.compareTo(range) > 0)
						cidRangesOutOfOrder = true;
					lastCidRange = range;
					cidRanges.add(range);
					reverseCidRanges.add(reverse);
				}
			}
			token = PdfObjectParser.readToken(strm, buffer);
		}
	}

	/**
	 * Called once the CMap is read: puts ranges read out of order into order for the lookups, and
	 * the reverse ranges into the order of their CIDs, which ranges in code order need not have.
	 */
	protected void finish() {
		if (cidRangesOutOfOrder) {
			cidRanges.sort();
		}
		reverseCidRanges.sort();
		if (notdefRangesOutOfOrder) {
			notdefRanges.sort();
		}
		reverseNotdefRanges.sort();
	}

	public String getName() {
		return cmapName;
	}

	/**
	 * The CID of a code: a cidchar entry first, then a cidrange, then the notdef entries; null when
	 * the CMap does not map the code.
	 */
	public Object getMapping(int code) {
		Object cid = cidCharMap.get(code);
		if (cid == null) {
			CMapRange range = cidRanges.find(code);
			if (range != null)
				cid = Long.valueOf(range.map(code));
		}
		if (cid == null)
			cid = notdefCharMap.get(code);
		if (cid == null) {
			CMapRange range = notdefRanges.find(code);
			if (range != null)
				cid = Long.valueOf(range.map(code));
		}
		return cid;
	}

	/**
	 * The text a ToUnicode mapping gives for a code, or null.
	 */
	public Object lookupCode(int code) {
		return codeMap.get(Integer.valueOf(code));
	}

	/**
	 * The code a string of a CMap stands for: its bytes read big-endian.
	 */
	protected long toCode(PDFString str) {
		byte[] bytes = str.getBytes();
		long code = 0;
		for (int i = 0; i < bytes.length; i++)
			code = (code << 8) | (bytes[i] & 0xff);
		return code;
	}

	/**
	 * The text of a destination string: one char for a single byte, else UTF-16BE.
	 */
	protected char[] toChars(PDFString str) {
		byte[] bytes = str.getBytes();
		if (bytes.length == 1)
			return new char[] { (char) (bytes[0] & 0xff) };
		char[] chars = new char[bytes.length / 2];
		for (int i = 0; i + 1 < bytes.length; i += 2)
			chars[i / 2] = (char) (((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff));
		return chars;
	}
}
