/*
 * Turns JBIG2 segment data into packed bilevel pages by running it through the PDFBox JBIG2
 * ImageIO reader. Global segments are processed once into a Jbig2Globals handle. Before any page
 * data is set as input, that handle is attached to a fresh reader. Every image the reader reports
 * is read as a BufferedImage and repacked at one bit a pixel. Reader IOExceptions and runtime
 * failures both surface as Jbig2Exception.
 */
package com.solvalio.jbig2.decoder;

import com.solvalio.jbig2.error.Jbig2Exception;
import com.solvalio.jbig2.image.Jbig2Bitmap;
import com.solvalio.jbig2.page.Jbig2Page;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

/**
 * Decodes JBIG2 data (ITU-T T.88) through the JBIG2 ImageIO reader of the Apache PDFBox project.
 * PDF embeds the data without the file header, as a sequence of segments, with the global
 * segments in a stream of their own.
 */
public class Jbig2Decoder {

	/**
	 * Decodes every page of the data.
	 * 
	 * @param globals the global segments, or null
	 * @param data the page segments
	 * @param embedded true for data without the JBIG2 file header, as PDF stores it
	 * @return the pages, as {@link Jbig2Page}s, first page first
	 */
	public static Vector decode(byte[] globals, byte[] data, boolean embedded) throws Jbig2Exception {
		// The ternary's type is Jbig2Globals, so this calls the private overload, passing null
		// when there are no globals.
		return decode(globals == null ? null : decodeGlobals(globals, embedded), data);
	}

	/**
	 * Decodes the global segments once, so that the images sharing them decode with
	 * {@link #decodePage(Jbig2Globals, byte[], boolean)}.
	 */
	public static Jbig2Globals decodeGlobals(byte[] globals, boolean embedded) throws Jbig2Exception {
		try {
			JBIG2ImageReader reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
			return new Jbig2Globals(reader.processGlobals(open(globals)));
		} catch (IOException e) {
			throw new Jbig2Exception("Error reading JBIG2 globals: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new Jbig2Exception("Error reading JBIG2 globals: " + e, e);
		}
	}

	/**
	 * Decodes the first page of the data.
	 */
	public static Jbig2Bitmap decodePage(Jbig2Globals globals, byte[] data, boolean embedded) throws Jbig2Exception {
		// Every image in the data is decoded, then all but the first are dropped.
		Vector pages = decode(globals, data);
		if (pages.isEmpty())
			throw new Jbig2Exception("No JBIG2 Pages.");
		Jbig2Page page = (Jbig2Page) pages.get(0);
		return new Jbig2Bitmap(page.getBitmap(), page.getWidth(), page.getHeight(), true);
	}

	private static Vector decode(Jbig2Globals globals, byte[] data) throws Jbig2Exception {
		Vector<Jbig2Page> pages = new Vector<Jbig2Page>();
		try {
			JBIG2ImageReader reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
			if (globals != null)
				reader.setGlobals(globals.getSegments());
			reader.setInput(open(data));
			// getNumImages(true) lets the reader scan the whole input to count the images.
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++)
				pages.add(toPage(reader.read(i, null)));
		} catch (IOException e) {
			throw new Jbig2Exception("Error decoding JBIG2 data: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			// Runtime failures inside the reader are wrapped as well; the message uses toString so
			// it names the exception class.
			throw new Jbig2Exception("Error decoding JBIG2 data: " + e, e);
		}
		return pages;
	}

	private static ImageInputStream open(byte[] data) throws IOException {
		return ImageIO.createImageInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Packs the image one bit a pixel, 1 for a black pixel.
	 */
	private static Jbig2Page toPage(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Rows are padded to whole bytes, so a width of 10 takes 2 bytes a row.
		int rowBytes = (width + 7) / 8;
		byte[] bits = new byte[rowBytes * height];
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			image.getRGB(0, y, width, 1, row, 0, width);
			// A pixel is black only when its RGB is 0, with alpha ignored. For example, x = 10
			// sets bit 0x20 (0x80 >> 2) of the row's second byte.
			for (int x = 0; x < width; x++)
				if ((row[x] & 0xFFFFFF) == 0)
					bits[y * rowBytes + (x >> 3)] |= (byte) (0x80 >> (x & 7));
		}
		return new Jbig2Page(width, height, bits);
	}
}
