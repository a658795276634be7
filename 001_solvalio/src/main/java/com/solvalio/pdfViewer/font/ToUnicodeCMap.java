/*
 * Parses a ToUnicode CMap into two lookups: the inherited codeMap from character code to Unicode
 * string, and charMap from Unicode string back to code. parseCMap scans tokens until endcmap or
 * the end of the stream and passes bfrange and bfchar sections to their parsers, which fill both
 * maps. decodeChars and decodeBytes turn codes into text through the inherited lookupCode, and
 * lookupChars goes the reverse way.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.io.PeekableInputStream;
import com.solvalio.pdf.util.UnicodeMap;
import com.solvalio.pdf.content.PdfObjectParser;

import java.io.InputStream;
import java.util.Vector;

public class ToUnicodeCMap extends CMapBase {
	
	protected UnicodeMap charMap;

	public ToUnicodeCMap(PDFStream stm) throws PDFException {
		super (stm.getDecodedStream(null));
	}
	
	public ToUnicodeCMap(InputStream strm) throws PDFException {
		super(strm);
	}
	
	public ToUnicodeCMap(String reference) throws PDFException {
		super(reference);
	}
	
	/**
	 * Tokens other than the three keywords, such as codespace range sections, are read and
	 * ignored.
	 */
	protected void parseCMap(InputStream strm) throws PDFException {
		charMap = new UnicodeMap();
		PdfObject tkn = null;
		PeekableInputStream stm = new PeekableInputStream(strm);
		
		tkn = PdfObjectParser.readToken(stm, null);
		
		while (!(tkn instanceof PdfEof)) {
			if (tkn.matches("endcmap")) {
				return;
			} else if (tkn.matches("beginbfrange")) {
				parseBfRange(stm);
			} else if (tkn.matches("beginbfchar")) {
				parseBfChar(stm);
			}
			
			tkn = PdfObjectParser.readToken(stm, null);
		}
		
	}
	
	public String decodeChars(char[] rawChars) {
		StringBuffer sb = new StringBuffer();
		
		for (int c=0;c < rawChars.length;c++) {
			Object charKey = lookupCode((int)rawChars[c]);
			String mappedChar = null;
			
			// A Long from the lookup is appended as its decimal text and a String as it is;
			// anything else keeps the raw code as one character.
			if (charKey instanceof Long) {
				mappedChar = String.valueOf(((Long)charKey).intValue());
			} else if (charKey instanceof String) {
				mappedChar = (String)charKey;
			} else {
				mappedChar = String.valueOf(rawChars[c]);
			}
			
			// Code 0 always becomes a space, overriding any mapping.
			if (rawChars[c] == 0) mappedChar = " ";
			sb.append(mappedChar);
		}
		
		return sb.toString();
	}
	
	public String decodeBytes(byte[] rawChars) {
		StringBuffer sb = new StringBuffer();
		
		for (int c=0;c < rawChars.length;c++) {
			// Each byte is masked to 0-255, so the byte (byte)0xC8 looks up code 200 rather than a
			// negative code.
			Object charKey = lookupCode(rawChars[c] & 0xff);
			String mappedChar = null;
			
			if (charKey instanceof Long) {
				mappedChar = String.valueOf(((Long)charKey).intValue());
			} else if (charKey instanceof String) {
				mappedChar = (String)charKey;
			} else {
				mappedChar = String.valueOf((char)(rawChars[c] & 0xff));
			}
			
			if (rawChars[c] == 0) mappedChar = " ";
			sb.append(mappedChar);
		}
		
		return sb.toString();
	}
	
	/**
	 * Each entry holds low and high codes followed either by one destination string, whose last
	 * character is incremented for each code, or by an array with one string per code. With low
	 * 0x20, high 0x22 and destination <0041>, the codes map to A, B and C.
	 */
	protected void parseBfRange(PeekableInputStream strm) throws PDFException {
		PdfObject tkn = PdfObjectParser.readToken(strm, null);
		
		while (!(tkn instanceof PdfEof)) {
			if (tkn.matches("endbfrange")) break;
			
			if (tkn instanceof PDFString) {
				PDFString lowRange = (PDFString)tkn;
				
				tkn = PdfObjectParser.readToken(strm, null);
				if (!(tkn instanceof PDFString)) {
					throw new PDFException("Invalid CMap mapping.");
				}
				
				PDFString upperRange = (PDFString)tkn;
				long lower = toCode(lowRange);
				long upper = toCode(upperRange);
				
				tkn = PdfObjectParser.readToken(strm, null);
				if (tkn instanceof PDFString) {
					char[] chars = bytesToChars(((PDFString)tkn).getBytes());
					
					for (int c = (int)lower;c <= upper;c++) {
						codeMap.put(c, new String(chars));
						// Each mapping is stored in both directions, so lookupChars can turn text
						// back into codes.
						charMap.add(new String(chars), new Integer(c));
						
						// Only the final character advances; earlier characters of a
						// multi-character destination stay the same for every code in the range.
						chars[chars.length-1]++;
					}
				} else if (tkn.matches("[")) {
					for (int c = (int)lower;c <= upper;c++) {
						tkn = PdfObjectParser.readToken(strm, null);
						if (!(tkn instanceof PDFString)) throw new PDFException("Invalid CMAP mapping.");
						
						char[] chars = bytesToChars(((PDFString)tkn).getBytes());
						codeMap.put(c, new String(chars));
						charMap.add(new String(chars), new Integer(c));
					}
					
					// After one string per code has been read, the tokens up to the closing
					// bracket are skipped, so extra array elements are ignored.
					do {
						tkn = PdfObjectParser.readToken(strm, null);
					} while (!(tkn instanceof PdfEof) && (!tkn.matches("]")));
				} else {
					// A destination that is neither a string nor an array aborts the whole parse
					// with PDFException.
					throw new PDFException("Invalid CMAP mapping.");
				}
			}
			
			tkn = PdfObjectParser.readToken(strm, null);
		}
	}
	
	protected void parseBfChar(PeekableInputStream strm) throws PDFException {
		PdfObject tkn = PdfObjectParser.readToken(strm, null);
		
		while (!(tkn instanceof PdfEof)) {
			if (tkn.matches("endbfchar")) break;
			if (tkn instanceof PDFString) {
				byte[] glyphCodes = ((PDFString)tkn).getBytes();
				
				// Source codes of one or two bytes are combined big-endian, so <01 2C> gives
				// 0x012C = 300; bytes after the second are ignored.
				int code = glyphCodes[0] & 0xff;
				if (glyphCodes.length > 1)
					code = (code << 8) + (glyphCodes[1] & 0xff);
				
				tkn = PdfObjectParser.readToken(strm, null);
				if (!(tkn instanceof PDFString)) throw new PDFException("Invalid CMAP mapping.");
				
				char[] chars = bytesToChars(((PDFString)tkn).getBytes());
				codeMap.put(code, new String(chars));
				charMap.add(new String(chars), new Integer(code));
			}
			
			tkn = PdfObjectParser.readToken(strm, null);
		}
	}
	
	/**
	 * A single byte becomes one char; otherwise bytes are read as big-endian pairs, so <00 41 00
	 * 42> gives AB.
	 */
	private char[]  bytesToChars(byte[] bytes) {
		if (bytes.length == 1)
			return new char[] {(char)(bytes[0] & 0xff)};
		
		char[] chars = new char[bytes.length / 2];
		
		for (int i=0;i < bytes.length;i+=2) {
			chars[i/2] = (char)(((bytes[i] & 0xff) << 8) + (bytes[i+1] & 0xff));
		}
		
		return chars;
	}
	
	public Object lookupChar(char c) {
		return charMap.get(String.valueOf(c));
	}
	
	/**
	 * Returns a single space when the character has no reverse mapping; a Vector result yields
	 * every stored code in stored order.
	 */
	public char[] lookupChars(char c) {
		char ret[] = {' '};
		
		Object foundChar = lookupChar(c);
		if (foundChar instanceof Vector) {
			Vector foundChars = (Vector)foundChar;
			ret = new char[foundChars.size()];
			for (int cc = 0; cc < foundChars.size();cc++) {
				ret[cc] = (char)((Integer)foundChars.get(cc)).intValue();
			}
		} else if (foundChar instanceof Integer) {
			ret[0] = (char)((Integer)foundChar).intValue();
		}
		
		return ret;
	}
}
