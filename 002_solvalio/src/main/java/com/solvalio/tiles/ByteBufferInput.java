package com.solvalio.tiles;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 
 * SeekableInput for a java.nio.ByteBuffer
 *
 */
public  class ByteBufferInput extends SeekableInput {

	private ByteBuffer buffer;

	/**
	 * 
	 * @param buffer
	 *            java.nio.ByteBuffer to read.
	 */
	public ByteBufferInput(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	
	/**
	 * 
	 * @param buff
	 *            the buffer into which the data is read.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes read.
	 * @return int The total number of bytes read into the buffer, or -1 if there
     * is no more data because the end of the buffer has been reached.
	 */
	@Override
	public synchronized int read(byte[] buff, int off, int len) throws IOException {
		if (buffer.remaining() > 0) {
			// Near the end, fewer bytes than requested are returned. A zero len returns 0 while
			// data remains.
			if (len > buffer.remaining()) {
				len = buffer.remaining();
			}
			buffer.get(buff, off, len);
			return len;
		} else {
			return -1;
		}
	}

	/**
	 * 
	 * @see SeekableInput#read(byte[])
	 * 
	 * @param buff
	 *            the buffer into which the data is read.
	 * @return the total number of bytes read into the buffer, or -1 if there is
	 *         no more data because the end of the buffer has been reached.
	 * @throws NullPointerException
	 *             If buffer is null.
	 */
	@Override
	public int read(byte[] buff) throws IOException {
		// throws NullPointerException if buffer is null
		return read(buff, 0, buff.length);
	}

	/**
	 * 
	 * @see SeekableInput#isSeekable()
	 */
	@Override
	public boolean isSeekable() {
		return true;
	}

	/**
	 * 
	 * @see SeekableInput#skip(long)
	 * 
	 * @param n
	 *            the number of bytes to be skipped.
	 * @return the requested number of bytes; the position itself is
	 *         clamped to the buffer's limit.
	 */
	@Override
	public synchronized long skip(long n) throws IOException {
		int pos = (int) (buffer.position() + n);
		// The count is worked out before clamping. From position 90 with limit 100, skipping 20
		// returns 20 but stops at 100.
		long skipped = (pos - buffer.position());

		if (pos > buffer.limit()) {
			pos = buffer.limit();
		}

		// A negative n moves backwards. Going below zero makes ByteBuffer.position throw
		// IllegalArgumentException.
		buffer.position(pos);
		return skipped;
	}

	/**
	 * 
	 * @see SeekableInput#position()
	 * 
	 * @return the offset from the beginning of the buffer, in bytes, at
	 *         which the next read occurs.
	 */
	@Override
	public long position() throws IOException {
		return buffer.position();
	}

	/**
	 * 
	 * @see SeekableInput#seek(long)
	 * 
	 * @param pos
     *            the offset position, measured in bytes from the
     *            beginning of the buffer, at which to set the
     *            pointer.
	 */
	@Override
	public synchronized void seek(long pos) throws IOException {
		// A position past the limit makes ByteBuffer.position throw IllegalArgumentException.
		buffer.position((int) pos);
	}

	/**
	 * 
	 * @see SeekableInput#length()
	 * 
	 * @return the limit of the buffer, in bytes.
	 */
	@Override
	public long length() throws IOException {
		// This is the limit, not the capacity, so bytes beyond the limit are not counted.
		return buffer.limit();
	}

}
