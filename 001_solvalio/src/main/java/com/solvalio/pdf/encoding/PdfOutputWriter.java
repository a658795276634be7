package com.solvalio.pdf.encoding;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes handed to this stream, including bytes still buffered, so the count works as
 * the current output offset.
 */
public class PdfOutputWriter extends BufferedOutputStream {
	protected long bytesWritten = 0;
	
	public PdfOutputWriter(OutputStream out) {
		super(out);
	}
	
	public long getBytesWritten() {
		return bytesWritten;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		bytesWritten += len;
		super.write(b, off, len);
	}

	/**
	 * The inherited single-byte write does not go through the array write, so each byte is counted
	 * once.
	 */
	public void write(int b) throws IOException {
		bytesWritten++;
		super.write(b);
	}
	
	public void writeString(String s) throws IOException {
		// The byte count, not the char count: a char that encodes to several bytes must not cut
		// off the end of the string.
		byte[] bytes = s.getBytes();
		write(bytes, 0, bytes.length);
	}
}
