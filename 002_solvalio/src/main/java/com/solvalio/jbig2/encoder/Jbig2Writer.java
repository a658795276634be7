/*
 * Encodes a bilevel bitmap as a single-page JBIG2 stream. It writes an optional file header, then
 * a page information segment and one generic region segment carrying the whole bitmap as MMR
 * (CCITT Group 4) data. An end-of-page segment follows, and optionally an end-of-file segment.
 * Each segment's data is built in a byte buffer first so its length can go into the header.
 * writeImage first thresholds any AWT image into such a bitmap.
 */
package com.solvalio.jbig2.encoder;

import com.solvalio.jbig2.image.Jbig2Bitmap;
import com.solvalio.pdf.filter.CCITTFaxEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a bilevel image as JBIG2 (ITU-T T.88): one page holding one immediate lossless generic
 * region, MMR coded. Embedded data, as a PDF JBIG2Decode stream holds it, has no file header.
 */
public class Jbig2Writer {
	private static final int PAGE_INFORMATION = 48;
	private static final int IMMEDIATE_LOSSLESS_GENERIC_REGION = 39;
	private static final int END_OF_PAGE = 49;
	private static final int END_OF_FILE = 51;

	/**
	 * @param embedded true for the segments alone, as PDF stores them; false for a JBIG2 file
	 *            (with its header, sequential organisation)
	 * @param endOfFile true to end with an end-of-file segment
	 */
	public static void writeBitmap(OutputStream out, Jbig2Bitmap bitmap, int dpiX, int dpiY, boolean embedded, boolean endOfFile)
			throws IOException, Jbig2Exception {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= 0 || height <= 0)
			throw new Jbig2Exception("Invalid JBIG2 image size: " + width + "x" + height);
		// Each row takes (width + 7) / 8 bytes, so a 10 by 3 image needs at least 6 bytes.
		if (bitmap.getBytes().length < ((width + 7) / 8) * height)
			throw new Jbig2Exception("JBIG2 image data too short.");

		if (!embedded) {
			// File header: the JBIG2 ID string, then a flags byte and the page count.
			out.write(new byte[] { (byte) 0x97, 'J', 'B', '2', 0x0D, 0x0A, 0x1A, 0x0A });
			// Sequential organisation, one page.
			out.write(0x01);
			writeInt(out, 1);
		}

		// Segment numbers count up from 0 in the order the segments are written.
		int segment = 0;

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Page information data is 19 bytes: width, height, x and y resolution, a flags byte, then
		// two striping bytes.
		writeInt(page, width);
		writeInt(page, height);
		writeInt(page, pixelsPerMeter(dpiX));
		writeInt(page, pixelsPerMeter(dpiY));
		// Eventually lossless; default pixel 0 (white); combination operator OR.
		page.write(0x01);
		// Not striped.
		page.write(0);
		page.write(0);
		writeSegment(out, segment++, PAGE_INFORMATION, page.toByteArray());

		ByteArrayOutputStream region = new ByteArrayOutputStream();
		// Region information: the region has the page's size and is placed at 0,0.
		writeInt(region, width);
		writeInt(region, height);
		writeInt(region, 0);
		writeInt(region, 0);
		// External combination operator OR.
		region.write(0);
		// Generic region flags: MMR coding.
		region.write(0x01);
		region.write(CCITTFaxEncoder.encodeGroup4(bitmap.getBytes(), width, height));
		writeSegment(out, segment++, IMMEDIATE_LOSSLESS_GENERIC_REGION, region.toByteArray());

		writeSegment(out, segment++, END_OF_PAGE, new byte[0]);
		if (endOfFile)
			writeSegment(out, segment++, END_OF_FILE, new byte[0]);
	}

	/**
	 * Writes an image as a bilevel one: pixels darker than middle gray are black.
	 */
	public static void writeImage(OutputStream out, Image image, int dpiX, int dpiY, boolean embedded, boolean endOfFile)
			throws IOException, Jbig2Exception {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		if (width <= 0 || height <= 0)
			throw new Jbig2Exception("Image not loaded.");
		// Drawing onto white first means transparent pixels count as white when thresholded.
		BufferedImage gray = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = gray.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.drawImage(image, 0, 0, null);
		g.dispose();

		int rowBytes = (width + 7) / 8;
		byte[] bits = new byte[rowBytes * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if (gray.getRaster().getSample(x, y, 0) < 128)
					bits[y * rowBytes + (x >> 3)] |= (byte) (0x80 >> (x & 7));
		// The bits are already 1 for black, so the bitmap needs no inversion.
		writeBitmap(out, new Jbig2Bitmap(bits, width, height, true), dpiX, dpiY, embedded, endOfFile);
	}

	private static int pixelsPerMeter(int dpi) {
		// Rounds dpi / 0.0254, so 72 dpi gives 2835 pixels a metre and 300 dpi gives 11811.
		return (int) Math.round(dpi / 0.0254);
	}

	/**
	 * A segment header (no referred-to segments, page 1) followed by the data.
	 */
	private static void writeSegment(OutputStream out, int number, int type, byte[] data) throws IOException {
		writeInt(out, number);
		out.write(type);
		out.write(0);
		// Page association byte: 1 ties the segment to page 1, while end of file belongs to no
		// page.
		out.write(type == END_OF_FILE ? 0 : 1);
		writeInt(out, data.length);
		out.write(data);
	}

	private static void writeInt(OutputStream out, int value) throws IOException {
		// write(int) keeps only the low 8 bits, so these four calls give the value high byte
		// first.
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}
}
