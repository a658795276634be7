/*
 * Decodes whole groups into the buffer fillBuffer is given, keeping only whether the end was seen
 * between calls, so a group never spans two calls.
 */
package com.solvalio.pdf.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes ASCII85Decode data: groups of five characters '!' to 'u' make four bytes, 'z' alone
 * stands for four zero bytes, white space is ignored and "~>" ends the data. A last group of n
 * characters (2 to 4) makes n - 1 bytes.
 */
public class ASCII85InputStream extends DecodeFilterStream {
	private boolean ended;

	public ASCII85InputStream(InputStream source) {
		super(source);
	}

	private static boolean isWhiteSpace(int c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0;
	}

	@Override
	protected int fillBuffer(byte[] buf) throws IOException {
		int count = 0;
		// Each group adds at most four bytes, so a group always fits once this check passes.
		while (!ended && count <= buf.length - 4) {
			int[] group = new int[5];
			int n = 0;
			while (n < 5) {
				int c = source.read();
				// A '~' ends the data; the digits already read in this group are still decoded
				// below.
				if (c == -1 || c == '~') {
					ended = true;
					break;
				}
				if (isWhiteSpace(c))
					continue;
				// 'z' only stands for four zero bytes at the start of a group; in the middle of
				// one it fails the range check below.
				if (c == 'z' && n == 0) {
					group = null;
					break;
				}
				if (c < '!' || c > 'u')
					throw new IOException("Illegal character in ASCII85 data: " + (char) c); //$NON-NLS-1$
				group[n++] = c - '!';
			}

			if (group == null) {
				for (int i = 0; i < 4; i++)
					buf[count++] = 0;
				continue;
			}
			if (n == 0)
				break;
			if (n == 1)
				throw new IOException("Incomplete ASCII85 group"); //$NON-NLS-1$

			// A short last group is padded with the highest digit, 'u', and gives n - 1 bytes.
			for (int i = n; i < 5; i++)
				group[i] = 84;
			long value = 0;
			for (int i = 0; i < 5; i++)
				value = value * 85 + group[i];
			// Example: the group "!!!!\"" has digits 0, 0, 0, 0, 1, so value is 1 and the bytes
			// are 0, 0, 0, 1. The shifts 24, 16, 8 and 0 take the value's bytes from the top down.
			for (int i = 0; i < n - 1; i++)
				buf[count++] = (byte) (value >> (24 - 8 * i));
		}
		return count;
	}
}
