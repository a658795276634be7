/*
 * Gives two stateless helpers for writing data beside a document. One turns a source's file path
 * into a path relative to another file's folder, with forward slashes. The other zlib-compresses a
 * byte array in memory.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.source.PDFSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Helpers for the files a document comes from and the data written beside it.
 */
public class FileSourceUtil {

	private FileSourceUtil() {
	}

	/**
	 * The path of the document's file as seen from the folder of another file, e.g. the PDF
	 * named in an exported FDF: "form.pdf" beside it, "../docs/form.pdf" elsewhere. A source
	 * without a path gives its name; no source gives null.
	 */
	public static String getRelativePath(File from, PDFSource source) {
		if (source == null) {
			return null;
		}
		String path = source.getPath();
		if (path == null) {
			return source.getName();
		}
		File target = new File(path).getAbsoluteFile();
		// The folder holding from is the base; a from with no parent folder, such as a bare root,
		// leaves only the absolute target path.
		File base = from.getAbsoluteFile().getParentFile();
		if (base == null) {
			return target.getPath().replace(File.separatorChar, '/');
		}
		try {
			// Both paths are normalized first, so "." and ".." parts cannot break relativize; e.g.
			// base /a/b and target /a/docs/form.pdf give "../docs/form.pdf", with forward slashes
			// on every platform.
			return base.toPath().normalize().relativize(target.toPath().normalize()).toString().replace(File.separatorChar, '/');
		} catch (IllegalArgumentException e) {
			// another drive or root: no relative path exists
			return target.getPath().replace(File.separatorChar, '/');
		}
	}

	/**
	 * The bytes compressed with Flate (zlib), as a /FlateDecode stream holds them.
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(data);
		// Closing the deflater finishes the stream and writes its trailing bytes into out; reading
		// out before the close would give a truncated stream.
		deflater.close();
		return out.toByteArray();
	}
}
