/*
 * Keeps a data source and the position after a "stream" keyword, so the bytes can be read later.
 * read trusts the declared length only when endsAt confirms that "endstream" follows it. Otherwise
 * it searches for that keyword and trims the end of line before it.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PdfDataSource;

import java.io.IOException;

/**
 * Where the data of a stream read from a file lies: the position just after its "stream"
 * keyword. The data is read only when the stream's contents are first asked for.
 */
public class PdfStreamSource {
	private static final byte[] ENDSTREAM = "endstream".getBytes();

	private final PdfDataSource source;
	private final long position;

	public PdfStreamSource(PdfDataSource source, long position) {
		this.source = source;
		this.position = position;
	}

	/**
	 * Reads the stream data. The data starts after the end of line that follows "stream" and is
	 * length bytes long; when length is negative or does not end at "endstream", the data runs
	 * up to "endstream" instead, less the end of line before it.
	 */
	public byte[] read(int length) throws PDFException {
		try {
			long start = position;
			int ch = source.readByteAt(start);
			// Skips CRLF, a lone LF or a lone CR after the keyword; any other byte counts as data.
			if (ch == '\r') {
				start++;
				ch = source.readByteAt(start);
			}
			if (ch == '\n') {
				start++;
			}

			// For "abc\r\nendstream", a length of 3 passes because endsAt skips the CRLF. A length
			// of 6 lands inside the keyword, fails, and the search runs instead.
			if (length < 0 || !endsAt(start + length)) {
				long end = source.findSequence(start, -1, new byte[][] { ENDSTREAM });
				if (end == -1) {
					throw new PDFException("Stream without endstream");
				}
				// LF is trimmed, then CR, so a CRLF, LF or CR before endstream is dropped:
				// "abc\r\nendstream" yields 3 bytes.
				if (end > start && source.readByteAt(end - 1) == '\n') {
					end--;
				}
				if (end > start && source.readByteAt(end - 1) == '\r') {
					end--;
				}
				length = (int) (end - start);
			}

			byte[] data = new byte[length];
			int read = 0;
			// readAt may return fewer bytes than asked, so reading loops; a count of zero or less
			// means the data ran out.
			while (read < length) {
				int n = source.readAt(start + read, data, read, length - read);
				if (n <= 0) {
					throw new PDFException("Unexpected end of file reading stream");
				}
				read += n;
			}
			return data;
		} catch (IOException e) {
			throw new PDFException("Error reading stream: " + e.getMessage(), e);
		}
	}

	/**
	 * True when "endstream" follows pos after at most some whitespace.
	 */
	private boolean endsAt(long pos) throws IOException {
		if (pos > source.length()) {
			return false;
		}
		int ch = source.readByteAt(pos);
		// NUL is skipped here along with the whitespace.
		while (ch == '\r' || ch == '\n' || ch == ' ' || ch == '\t' || ch == '\f' || ch == 0) {
			ch = source.readByteAt(++pos);
		}
		for (int i = 0; i < ENDSTREAM.length; i++) {
			if (source.readByteAt(pos + i) != ENDSTREAM[i]) {
				return false;
			}
		}
		return true;
	}
}
