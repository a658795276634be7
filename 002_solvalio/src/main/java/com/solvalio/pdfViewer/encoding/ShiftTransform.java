package com.solvalio.pdfViewer.encoding;

/**
 * Shifts character codes up by 0x1d when encoding and down by 0x1d when decoding.
 */
public class ShiftTransform implements CharTransform {

	@Override
	public char[] encode(char[] c, boolean fb) {
		char[] b = new char[c.length];
		for (int ix = 0; ix < c.length; ++ix) {
			b[ix] = (char)(c[ix] + 0x1d);
		}
		return b;
	}

	@Override
	public char[] encode(char[] c) {
		return encode(c, false);
	}

	@Override
	public char[] decode(char[] c, boolean fb) {
		char[] b = new char[c.length];
		for (int ix = 0; ix < c.length; ++ix) {
			b[ix] = (char)(c[ix] - 0x1d);
		}
		return b;
	}

	@Override
	public char[] decodeChar(char c, boolean fb) {
		return new char[] {(char)(c - 0x1d)};
	}

}
