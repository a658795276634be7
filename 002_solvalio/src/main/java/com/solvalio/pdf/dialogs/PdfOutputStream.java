/*
 * A buffered output stream that counts every byte handed to its write methods, including bytes
 * still held in the buffer and not yet passed on.
 */
package com.solvalio.pdf.dialogs;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class PdfOutputStream extends BufferedOutputStream {

	protected long bytesWritten = 0;

	public PdfOutputStream(OutputStream out) {
		super(out);
	}
	
	public long getBytesWritten() {
		return bytesWritten;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		bytesWritten += len;
		super.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		bytesWritten++;
		super.write(b);
	}
	
	public void writeAscii(String aString) throws IOException {
		write(aString.getBytes(), 0, aString.length());
	}
	
	public void writeUtf16(String aString) throws IOException {
		// Java's UTF-16 encoder puts a byte order mark before big-endian text, so the mark is
		// written and counted too.
		byte[] b = aString.getBytes(Charset.forName("UTF-16")); //$NON-NLS-1$
		write(b, 0, b.length);
	}
}
