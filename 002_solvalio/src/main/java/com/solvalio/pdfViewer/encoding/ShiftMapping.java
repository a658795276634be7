/*
 * Adds 0x1d to each char in a new array; e.g. 0x03 becomes 0x20.
 */
package com.solvalio.pdfViewer.encoding;

public class ShiftMapping implements CharMapper {

	@Override
	public char[] mapChars(char[] chars) {
		char[] res = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			res[i] = (char) (chars[i] + 0x1d);
		}
		
		return res;
	}
}
