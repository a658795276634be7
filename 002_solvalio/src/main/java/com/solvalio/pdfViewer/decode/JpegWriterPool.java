/*
 * Keeps up to 20 idle JPEG ImageWriters in one shared stack. acquire returns the last released
 * writer, or else the first ImageIO JPEG writer that can write rasters. release resets a writer
 * before storing it.
 */
package com.solvalio.pdfViewer.decode;

import com.solvalio.pdf.PDFException;

import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

public class JpegWriterPool {
	private static Vector<ImageWriter> pool = new Vector<ImageWriter>();

	public static ImageWriter acquire() throws PDFException {
		synchronized (pool) {
			int sz = pool.size();
			if (sz > 0)
				return pool.remove(sz - 1);
		}

		ImageWriter writer = null;
		Iterator<ImageWriter> ws = ImageIO.getImageWritersByFormatName("jpeg");
		while (ws.hasNext()) {
			writer = ws.next();
			if (writer.canWriteRasters())
				return writer;
		}

		throw new PDFException("No JPEG Writers");
	}

	public static void release(ImageWriter writer) {
		synchronized (pool) {
			if (pool.size() < 20) {
				writer.reset();
				pool.add(writer);
			}
		}
	}
}
