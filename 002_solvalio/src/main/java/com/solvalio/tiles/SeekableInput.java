/*
 * Random-access byte source for decoding. Jpeg2000Codec.readHeader only seeks to 0 and calls
 * read(byte[]) until it returns 0 or -1, copying everything into memory.
 */
package com.solvalio.tiles;

import java.io.IOException;

/**
 * The bytes of a JPEG 2000 stream, read from a position that can be moved.
 */
public abstract class SeekableInput {

	/**
	 * @return the number of bytes read, or -1 at the end of the input
	 */
	public abstract int read(byte[] buff, int off, int len) throws IOException;

	/**
	 * Must return the count read; readHeader stops at the first 0 or -1, so returning 0 before the
	 * end cuts the stream short.
	 */
	public abstract int read(byte[] buff) throws IOException;

	public abstract boolean isSeekable();

	public abstract long skip(long n) throws IOException;

	/**
	 * The offset from the start at which the next read begins.
	 */
	public abstract long position() throws IOException;

	public abstract void seek(long pos) throws IOException;

	/**
	 * The number of bytes of the input.
	 */
	public abstract long length() throws IOException;
}
