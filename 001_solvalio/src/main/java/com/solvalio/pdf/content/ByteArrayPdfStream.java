/*
 * Reads PDF bytes from an in-memory array through the PdfInputStream interface, tracking a read
 * position that stops at an exclusive limit. The mark, reset and getPosition methods all work with
 * absolute indexes into the array, so they report positions inside the backing array.
 */
package com.solvalio.pdf.content;

import java.io.IOException;

/**
 * A PdfInputStream reading from a byte array.
 * 
 * Note: unlike ByteArrayInputStream, reads are not synchronized.
 */
public class ByteArrayPdfStream extends PdfInputStream {

    private byte[] buffer;
    private int position;
    private int markPosition;
    private int limit;

    public ByteArrayPdfStream(byte[] buffer){
        this.buffer = buffer;
        this.position = 0;
        this.markPosition = 0;
        this.limit = buffer.length;
    }
    public ByteArrayPdfStream(byte[] buffer, int offset, int length){
        this.buffer = buffer;
        this.position = offset;
        this.markPosition = offset;
        // Limit is an absolute exclusive index, so with offset 10 and length 5 reads stop before
        // index 15 and getPosition starts at 10.
        this.limit = this.markPosition + length;
    }

    public int read() {
        return (position < limit)?(buffer[position++]&0xFF):-1;
    }

    public int peek() {
        return (position < limit)?(buffer[position]&0xFF):-1;
    }

    public void release() {
    }

    public int read(byte[] b) {
    	return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) {
        if (position < limit){
            // Clamps the copy to the bytes remaining, so a request for 100 bytes with 30 left
            // copies 30 and returns 30, and the next call returns -1.
            len = Math.min(limit-position, len);
            System.arraycopy(buffer, position, b, off, len);
            position += len;
            return len;
        }
        return -1;
    }

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public synchronized void mark(int readlimit) {
		markPosition = position;
	}

	@Override
	public synchronized void reset() throws IOException {
		position = markPosition;
	}
}
