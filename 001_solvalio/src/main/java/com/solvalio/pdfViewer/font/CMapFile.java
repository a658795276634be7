package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.content.PdfInputStream;
import com.solvalio.pdf.content.PdfObjectParser;
import com.solvalio.pdf.io.PeekableInputStream;
import com.solvalio.pdf.util.CharCodeMap;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;

public class CMapFile extends CMapBase {

	private int wMode;
	private CodeSpaceMap codeSpaces;
	private boolean outOfOrder = false;
	private PdfObject previousToken = null;

	/**
	 * Creates a <code>CMapFile</code> from a specified input stream.
	 * 
	 * @param in
	 *            the input stream
	 * @throws PDFException
	 *             if an error occurs while reading the CMAP.
	 */
	public CMapFile(InputStream in) throws PDFException {
		super(in);
	}
	
	/**
	 * Creates a <code>CMapFile</code> from the given string.
	 * 
	 * @param _res the value passed on to the base class
	 * @throws PDFException
	 *             if an error occurs while reading the CMAP.
	 */
	public CMapFile(String _res) throws PDFException {
		super(_res);
	}

	protected void parse(InputStream in) throws PDFException {
		PeekableInputStream ci = new PeekableInputStream(in);
		PdfObject token = PdfObjectParser
				.readToken((PdfInputStream) ci, (LinkedList) null);
		while (!(token instanceof PdfEof)) {
			if (token.isName("WMode")) {
				token = PdfObjectParser.readToken((PdfInputStream) ci,
						(LinkedList) null);
				if (token instanceof PdfInteger)
					wMode = ((PdfInteger) token).intValue();
			} else if (token.isKeyword("usecmap")) {
				// usecmap takes the name read just before it and loads a bundled CMap resource by
				// that name; if the resource is absent, nothing is merged.
				if (previousToken != null) {
					InputStream inEmbedded = getClass().getResourceAsStream("/cmaps/" + previousToken.getStringValue());
					if (inEmbedded != null)
						parseEmbeddedCMap(inEmbedded);
				}
			} else {
				parseOperator(ci, token);
			}
			
			// Recorded for every token so that usecmap can find its operand.
			previousToken = token;
			token = PdfObjectParser.readToken((PdfInputStream) ci,
					(LinkedList) null);
		}
	}
	
	protected void finish() {
		super.finish();
		
		// Code spaces are sorted only when parsing saw them out of order, so CMaps that are
		// already ordered skip the sort.
		if (outOfOrder && codeSpaces != null)
			codeSpaces.sort();
	}
	
	private void parseEmbeddedCMap(InputStream in) throws PDFException {
		PeekableInputStream ci = new PeekableInputStream(in);
		PdfObject token = PdfObjectParser.readToken((PdfInputStream) ci, (LinkedList) null);
		while (!(token instanceof PdfEof)) {
			parseOperator(ci, token);
			token = PdfObjectParser.readToken((PdfInputStream) ci, (LinkedList) null);
		}
	}
	
	/**
	 * Parses and reacts to a single CMap operator
	 */
	private void parseOperator(PeekableInputStream ci, PdfObject lastOperator) throws PDFException {
		if (lastOperator.isKeyword("endcmap")) {
			// No more mappings
		} else if (lastOperator.isKeyword("begincodespacerange")) {
			parseCodeSpaceRange(ci);
		} else if (lastOperator.isKeyword("beginnotdefrange")) {
			parseNotdefRange(ci);
		} else if (lastOperator.isKeyword("beginnotdefchar")) {
			parseNotdefChar(ci);
		} else if (lastOperator.isKeyword("begincidchar")) {
			parseCharMappings(ci, "endcidchar", cidCharMap, reverseCidCharMap);
		} else if (lastOperator.isKeyword("begincidrange")) {
			parseCidMappings(ci, "endcidrange");
		}
	}
	
	/**
	 * Parses and registers a code range ([code][code]\Number)
	 * @param ci the CMap input stream to use for parsing
	 * @param endMarker the end of CMap operator
	 * @throws PDFException
	 */
	protected void parseCidMappings(PeekableInputStream ci, String endMarker) throws PDFException {
		PdfObject token = PdfObjectParser.readToken((PdfInputStream) ci,
				(LinkedList) null);
		while (!(token instanceof PdfEof)) {
			if (token.isKeyword(endMarker)) {
				break;
			} else {
				if (token instanceof PDFString) {
					CMapRange cmr = parseCodeRange(ci, (PDFString) token);
					
					// Once any range sorts before the previous one, the out-of-order flag stays
					// set for the rest of the parse.
					if (!cidRangesOutOfOrder && lastCidRange != null && lastCidRange.compareTo(cmr) > 0)
						cidRangesOutOfOrder = true;
					
					lastCidRange = cmr;
					
					cidRanges.add(cmr);
					// The reverse range maps CIDs back to codes: for example <20><2F> 100 gives
					// the reverse range 100..115 starting at code 0x20.
					reverseCidRanges.add(new CMapRange(cmr.offset, cmr.offset + cmr.end - cmr.start, cmr.start));
				}
			}

			token = PdfObjectParser.readToken((PdfInputStream) ci, (LinkedList) null);
		}
	}
	
	/**
	 * Parses and registers notdef ranges ([code][code]\Number)
	 * @param ci the CMap input stream to use for parsing
	 * @throws PDFException
	 */
	protected void parseNotdefRange(PeekableInputStream ci) throws PDFException {
		PdfObject token = PdfObjectParser.readToken((PdfInputStream) ci,
				(LinkedList) null);
		while (!(token instanceof PdfEof)) {
			if (token.isKeyword("endnotdefrange")) {
				break;
			} else {
				if (token instanceof PDFString) {
					CMapRange cmr = parseCodeRange(ci, (PDFString) token);
					
					// Unlike the CID ranges, lastNotdefRange is never updated here, so this
					// comparison only uses any value it already had.
					if (!notdefRangesOutOfOrder && lastNotdefRange != null && lastNotdefRange.compareTo(cmr) > 0)
						notdefRangesOutOfOrder = true;
					
					notdefRanges.add(cmr);
					reverseNotdefRanges.add(new CMapRange(cmr.offset, cmr.offset + cmr.end - cmr.start, cmr.start));
				}

			}
			
			token = PdfObjectParser.readToken((PdfInputStream) ci, (LinkedList) null);
		}
	}

	/**
	 * Parses and registers notdef code-to-CID mappings
	 * @param ci the CMap input stream to use for parsing
	 * @throws PDFException
	 */
	protected void parseNotdefChar(PeekableInputStream ci) throws PDFException {
		parseCharMappings(ci, "endnotdefchar", notdefCharMap, reverseNotdefCharMap);
	}

	/**
	 * Parses and registers a code-to-CID mapping
	 * @param ci the CMap input stream to use for parsing
	 * @param encodingCharMap the hash table to hold the code-to-CID mappings
	 * @param reverseCharMap the hash table to hold the CID-to-code mappings
	 * @param endMarker the end of CMap operator
	 * @throws PDFException
	 */
	protected void parseCharMappings(PeekableInputStream ci, String endMarker, CharCodeMap encodingCharMap, Hashtable reverseCharMap)
			throws PDFException {
		PdfObject token = PdfObjectParser.readToken((PdfInputStream) ci,
				(LinkedList) null);

		while (!(token instanceof PdfEof)) {
			if (token.isKeyword(endMarker)) {
				break;
			} else if (token instanceof PDFString) {
				PDFString encodedString = (PDFString) token;

				token = PdfObjectParser.readToken((PdfInputStream) ci, (LinkedList) null);

				// Every code string must be followed by an integer CID; anything else aborts the
				// whole CMap.
				if (!(token instanceof PdfInteger)) {
					throw new PDFException("Invalid CMap mapping.");
				}

				PdfInteger mappedInt = (PdfInteger) token;

				/*
				 * Convert string to binary code.
				 */
				long code = toCode(encodedString);
				int cid = mappedInt.intValue();

				encodingCharMap.put(code, new Integer(cid));

				// For duplicate CIDs the later code replaces the earlier one in the reverse map.
				reverseCharMap.put(new Integer(cid), new Long(code));
			}

			token = PdfObjectParser.readToken((PdfInputStream) ci,
					(LinkedList) null);
		}
	}

	/**
	 * Parses and registers a code space range ([code][code])
	 * @param ci the CMap input stream to use for parsing
	 * @throws PDFException
	 */
	private void parseCodeSpaceRange(PeekableInputStream ci) throws PDFException {
		// Each codespacerange block replaces the code spaces collected by earlier blocks.
		codeSpaces = new CodeSpaceMap();
		CodeSpaceRange lastRange = null;
		PdfObject token = PdfObjectParser.readToken((PdfInputStream) ci, (LinkedList) null);

		while (!(token instanceof PdfEof)) {
			if (token.isKeyword("endcodespacerange")) {
				break;
			} else if (token instanceof PDFString) {
				PDFString firstNum = (PDFString) token;

				token = PdfObjectParser.readToken((PdfInputStream) ci, (LinkedList) null);

				if (!(token instanceof PDFString)) {
					throw new PDFException("Invalid CMap mapping.");
				}

				PDFString lastNum = (PDFString) token;

				long first = toCode(firstNum);
				long last = toCode(lastNum);
				// The byte length of the first bound fixes how many bytes a code in this range
				// has.
				int len = firstNum.getBytes().length;

				CodeSpaceRange range = new CodeSpaceRange(first, last, len);
				
				if (!outOfOrder && lastRange != null && lastRange.compareTo(range) > 0)
					outOfOrder = true;
				
				lastRange = range; 
				
				codeSpaces.add(lastRange);
			}

			token = PdfObjectParser.readToken((PdfInputStream) ci,
					(LinkedList) null);
		}
	}
	
	/**
	 * Decodes one code from the input, appends its mapped char and returns the
	 * number of chars consumed.
	 */
	public int decode(StringBuffer decodedString, char[] in, int i) {
		// A code with no matching code space is read as two bytes.
		int segmentSize = 2;
		CodeSpaceRange range = (CodeSpaceRange) codeSpaces.find(in[i]);
		
		if (range != null)
			segmentSize = range.getLength();
		
		int index = 0;
		// Bytes are accumulated big-endian and the loop stops at the input end, but the full
		// segment size is still returned.
		for (int j=0; j<segmentSize && i+j < in.length; j++) {
			index = (index << 8) + in[i+j];
		}

		Object glyph = getMapping(index);
		if (glyph == null) {
			// An unmapped code appends char 0 so that outputs stay aligned with codes.
			decodedString.append((char)0); // unknown glyph			
		} else if (glyph instanceof Long) {
			decodedString.append((char) ((Long)glyph).intValue());
		} else if (glyph instanceof Integer) {
			decodedString.append((char) ((Integer)glyph).intValue());
		}
		return segmentSize;
	}

	public int getWMode() {
		return wMode;
	}
	
	public Object lookup(char c) {
		Object s = null;
		// Lookup order is notdef chars, notdef ranges, CID chars, then CID ranges; the first hit
		// wins.
		s = reverseNotdefCharMap.get(new Integer(c));
		if (s == null) {
			CMapRange offset = reverseNotdefRanges.find(c);
			if (offset != null) {
				s = new Long(offset.map(c));
			}
		}
		if (s == null)
			s = reverseCidCharMap.get(new Integer(c));
		
		if (s == null) {
			CMapRange offset = reverseCidRanges.find(c);
			if (offset != null) {
				return new Long(offset.map(c));
			}
		}
		
		return s;
	}

	public char mapChar(char c) {
		// An unmapped char becomes a space.
		char toChar = ' ';
		Object s = lookup(c);
		if (s != null) {
			if (s instanceof Long) {
				toChar = (char) ((Long)s).intValue();
			} else if (s instanceof Integer) {
				toChar = (char) ((Integer)s).intValue();
			} else {
				toChar = ((String)s).charAt(0);
			}
		}
		return toChar;
	}
	
	/**
	 * Reads and creates a range
	 */
	private CMapRange parseCodeRange(PeekableInputStream ci, PDFString startString) throws PDFException {
		// Read the end of the range
		PdfObject token = PdfObjectParser.readToken((PdfInputStream) ci, (LinkedList) null);
		if (!(token instanceof PDFString)) {
			throw new PDFException("Invalid CMap mapping.");
		}
		
		PDFString endString = (PDFString) token;
	
		long start = toCode(startString);
		long end = toCode(endString);
		
		// Read the offset
		token = PdfObjectParser.readToken((PdfInputStream) ci, (LinkedList) null);
		if (!(token instanceof PdfInteger)) {
			throw new PDFException("Invalid CMap mapping.");
		}
		
		PdfInteger offset = (PdfInteger)token;
		
		return new CMapRange(start, end, offset.intValue());
	}

	
}
