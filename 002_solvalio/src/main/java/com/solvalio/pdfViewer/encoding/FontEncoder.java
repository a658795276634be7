package com.solvalio.pdfViewer.encoding;

/**
 * Converts between text and the byte codes of a font.
 */
public interface FontEncoder {
	/**
	 * @return a clone of this document encoder
	 */
	FontEncoder clone();
	
	int getByteWidth();
	
	CodecValue wrapBytes (byte[] bytes);
	CodecValue wrapChars (char[] chars);
	CodecValue wrapString (String text);
	
	byte[] encode (String text, boolean fallback);
	byte[] encodeSecondary (String text, boolean fallback);
	char mapChar (char c);
		
	String decode (byte[] bytes, boolean fallback);

	boolean canEncode (boolean fallback);
	
	boolean isSimple ();
}
