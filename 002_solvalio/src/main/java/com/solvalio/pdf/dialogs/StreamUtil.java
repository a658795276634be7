/*
 * Reads, copies and deflates byte streams for the PDF code. readAll and its aliases drain a stream
 * into memory through copy. readFully fills a fixed buffer exactly, and deflate compresses a byte
 * array in memory.
 */
package com.solvalio.pdf.dialogs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Reading, copying and compressing streams. The streams given are not closed.
 */
public class StreamUtil {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Everything the stream holds up to its end; null for a null stream (a resource that is
	 * missing).
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	public static byte[] toByteArray(InputStream in) throws IOException {
		return readAll(in);
	}

	public static byte[] readFully(InputStream in) throws IOException {
		return readAll(in);
	}

	/**
	 * Fills the whole buffer from the stream.
	 * 
	 * @throws EOFException when the stream ends first
	 */
	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			// read may return fewer bytes than asked, so the loop keeps filling the rest of the
			// buffer. An empty buffer reads nothing and never throws.
			int n = in.read(buffer, done, buffer.length - done);
			if (n < 0)
				throw new EOFException("Stream ended after " + done + " of " + buffer.length + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			done += n;
		}
	}

	/**
	 * Copies the stream to its end into out and answers the number of bytes copied.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		// Only -1 ends the copy, and a read of zero bytes simply loops again. total is a long, so
		// counts beyond the int range are kept.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/**
	 * The bytes compressed as a FlateDecode stream holds them (zlib format).
	 */
	public static byte[] deflate(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(data);
		// close finishes the deflater and writes the zlib trailer. It must come before
		// toByteArray, or the output would be incomplete.
		deflater.close();
		return out.toByteArray();
	}
}
