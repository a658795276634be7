/*
 * Reads hexadecimal digits two at a time into the buffer fillBuffer is given, keeping only the end
 * of the data between calls.
 */
package com.solvalio.pdf.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes ASCIIHexDecode data: pairs of hexadecimal digits, white space ignored, up to a '>'.
 * An odd last digit is taken as if followed by 0.
 */
public class ASCIIHexInputStream extends DecodeFilterStream {
	private boolean ended;

	public ASCIIHexInputStream(InputStream source) {
		super(source);
	}

	private static boolean isWhiteSpace(int c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0;
	}

	private static int hexValue(int c) throws IOException {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		throw new IOException("Illegal character in ASCIIHex data: " + (char) c); //$NON-NLS-1$
	}

	@Override
	protected int fillBuffer(byte[] buf) throws IOException {
		int count = 0;
		int high = -1;
		while (!ended && count < buf.length) {
			int c = source.read();
			if (c == -1 || c == '>') {
				ended = true;
				break;
			}
			if (isWhiteSpace(c))
				continue;
			int value = hexValue(c);
			if (high == -1) {
				high = value;
			} else {
				buf[count++] = (byte) ((high << 4) | value);
				high = -1;
			}
		}
		// A pending high digit is only left when the data ended, since a full buffer is always
		// reached just after a completed pair. The loop had count below the buffer length at that
		// point, so the padded byte still fits. Example: "A>" gives 0xA0.
		if (high != -1)
			buf[count++] = (byte) (high << 4);
		return count;
	}
}
