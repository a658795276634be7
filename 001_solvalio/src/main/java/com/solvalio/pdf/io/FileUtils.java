/*
 * Reads whole files or streams into byte arrays. The File variant opens the file, delegates to the
 * stream variant, and closes the file.
 */
package com.solvalio.pdf.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	public static byte[] readBytes(File file) throws IOException {
		// The finally block closes the file even when reading fails.
		InputStream in = new FileInputStream(file);
		try {
			return readBytes(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the stream to its end; the stream is left open.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Data is copied through an 8 KiB chunk buffer until read reports no more bytes.
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}
}
