/*
 * Keeps reusable ImageIO writers per image format name, so repeated encodes avoid looking writers
 * up again. A shared table maps each format to its own stack of idle writers. Callers take a
 * writer with acquire, use it, then give it back with release under the same format name; release
 * resets the writer and keeps at most 20 per format, dropping any beyond that.
 */
package com.solvalio.pdfViewer.decode;

import com.solvalio.pdf.PDFException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;

public class FormatWriterPool {
	private static Hashtable<String, Vector<ImageWriter>> pools = new Hashtable<String, Vector<ImageWriter>>();

	private static Vector<ImageWriter> poolFor(String formatName) {
		synchronized (pools) {
			Vector<ImageWriter> pool = pools.get(formatName);
			if (pool == null) {
				pool = new Vector<ImageWriter>();
				pools.put(formatName, pool);
			}
			return pool;
		}
	}

	/**
	 * Reuses the most recently released writer first. Only when the pool is empty does it search
	 * ImageIO, returning the first writer whose default metadata for the given type supports the
	 * standard metadata format.
	 */
	public static ImageWriter acquire(String formatName, ImageTypeSpecifier type, boolean isAlpha) throws PDFException {
		Vector<ImageWriter> pool = poolFor(formatName);
		synchronized (pool) {
			int sz = pool.size();
			if (sz > 0)
				return pool.remove(sz - 1);
		}

		ImageWriter writer = null;
		Iterator<ImageWriter> ws = ImageIO.getImageWritersByFormatName(formatName);
		while (ws.hasNext()) {
			writer = ws.next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			IIOMetadata metaDat = writer.getDefaultImageMetadata(type, param);
			if (metaDat.isStandardMetadataFormatSupported()) {
				return writer;
			}
		}

		throw new PDFException("No Image Writers for " + formatName);
	}

	public static void release(ImageWriter writer, String formatName) {
		Vector<ImageWriter> pool = poolFor(formatName);
		synchronized (pool) {
			if (pool.size() < 20) {
				writer.reset();
				pool.add(writer);
			}
		}
	}
}
