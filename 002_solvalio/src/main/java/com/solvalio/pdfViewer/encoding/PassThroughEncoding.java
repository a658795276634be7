/*
 * Returns its input unchanged in lenient mode and null in strict mode, so strict callers always
 * see a failure.
 */
package com.solvalio.pdfViewer.encoding;

public class PassThroughEncoding implements CharTransform {

	@Override
	public char[] encode(char[] chars, boolean bStrict) {
		if (bStrict) {
			return null;
		}
		return chars;
	}

	@Override
	public char[] decode(char[] chars, boolean bStrict) {
		if (bStrict) {
			return null;
		}
		return chars;
	}

	@Override
	public char[] decodeChar(char ch, boolean bStrict) {
		if (bStrict) {
			return null;
		}
		
		return new char[] { ch };
	}

	@Override
	public char[] encode(char[] chars) {
		// Every char becomes a space and the length is kept; e.g. {'A','B'} gives two spaces.
		char[] mappingArray = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			mappingArray[i] = ' ';
		}
		return mappingArray;
	}

}
