/*
 * Streams a file's content while skipping the bytes reserved for the signature, so the bytes read
 * are exactly those the signature covers. Reads run from 0 up to sigStart, then jump to sigEnd and
 * go on to the end of the content.
 */
package com.solvalio.signature;

import com.solvalio.pdf.source.PDFContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a file that its signature covers: everything but the range from sigStart up to
 * sigEnd, where the signature itself goes.
 */
public class ByteRangeSource extends InputStream {
	private PDFContent content;
	private long sigStart;
	private long sigEnd;
	private long position;

	public ByteRangeSource(PDFContent content, long sigStart, long sigEnd) {
		this.content = content;
		this.sigStart = sigStart;
		this.sigEnd = sigEnd;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		return n < 0 ? -1 : (b[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// The jump happens only when a read starts exactly at sigStart, and the cap below ensures
		// one does. Example: sigStart 100, sigEnd 150, length 200 gives bytes 0..99 and then
		// 150..199, 150 bytes in all.
		if (position == sigStart) {
			position = sigEnd;
		}
		long end = position < sigStart ? sigStart : content.length();
		if (position >= end) {
			// A len of 0 returns 0, as InputStream requires; otherwise -1 marks the end.
			return len == 0 ? 0 : -1;
		}
		int n = (int) Math.min(len, end - position);
		n = content.readAt(position, b, off, n);
		// A result of 0 or less leaves the position unchanged and is passed on to the caller.
		if (n > 0) {
			position += n;
		}
		return n;
	}
}
