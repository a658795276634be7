/*
 * Supplies a file's bytes to a CompressedStream: writeTo streams them raw on every call, while
 * getEncodedBytes reads the whole file into memory once and keeps the deflated copy.
 */
package com.solvalio.pdf.annotations.support;

import com.solvalio.pdf.dialogs.CompressedStream;
import com.solvalio.pdf.dialogs.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a file on disk, to be embedded in a document: it is read when it is asked for,
 * and compressed (deflated) once.
 */
public class FileSource extends CompressedStream {
	private final File file;
	private byte[] deflated;

	public FileSource(File file) {
		this.file = file;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			StreamUtil.copy(in, out);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the length of the file, in bytes
	 */
	@Override
	public int getLength() {
		// This is the raw size, not the deflated size; File.length gives 0 for a missing file.
		return (int) file.length();
	}

	/**
	 * @return the content of the file, deflated
	 */
	@Override
	public byte[] getEncodedBytes() throws IOException {
		// Once the deflated copy is cached, later changes to the file are not seen.
		if (deflated == null) {
			InputStream in = new FileInputStream(file);
			try {
				deflated = StreamUtil.deflate(StreamUtil.readAll(in));
			} finally {
				in.close();
			}
		}
		return deflated;
	}
}
