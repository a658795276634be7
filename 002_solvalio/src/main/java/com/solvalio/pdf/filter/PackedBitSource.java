/*
 * Feeds an image decoder rows of samples from a packed PDF image stream. Each readLine reads one
 * whole row into row with readRow, then unpacks only the samples inside region into the caller's
 * int array. setRegion reads and discards the rows above the region from the stream. After that,
 * rowsRead counts the rows handed out and bounds readLines.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.jpeg.ImageSource;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the packed samples of a PDF image (each row starting on a byte, the components of a pixel
 * next to each other) as one int a sample; data that ends early reads as 0.
 */
public class PackedBitSource implements ImageSource {
	private InputStream in;
	private int width;
	private int height;
	private int numComponents;
	private int bitsPerComponent;
	private byte[] row;

	private Rectangle region;
	private int rowsRead;

	/**
	 * A source of one-bit, one-component samples (a bilevel image).
	 */
	public PackedBitSource(InputStream in, int width, int height) {
		this(in, width, height, 1, 1);
	}

	public PackedBitSource(InputStream in, int width, int height, int numComponents, int bitsPerComponent) {
		this.in = in;
		this.width = width;
		this.height = height;
		this.numComponents = numComponents;
		this.bitsPerComponent = bitsPerComponent;
		// Computed in long so large images don't overflow before the division; 5 pixels of 3
		// components at 4 bits take (60 + 7) / 8 = 8 bytes.
		row = new byte[(int) (((long) width * numComponents * bitsPerComponent + 7) / 8)];
		region = new Rectangle(width, height);
	}

	private void readRow() throws PDFException {
		try {
			int n = 0;
			while (n < row.length) {
				// read may return fewer bytes than asked, so it loops until the row is full or the
				// stream ends.
				int r = in.read(row, n, row.length - n);
				if (r < 0)
					break;
				n += r;
			}
			for (int i = n; i < row.length; i++)
				row[i] = 0;
		} catch (IOException e) {
			throw new PDFException("Error reading image data: " + e.getMessage(), e);
		}
	}

	public void readLine(int[] pixels, int offset) throws PDFException {
		readRow();
		rowsRead++;
		// region.x is in pixels, so it is scaled to samples; the components of a pixel stay
		// together.
		int first = region.x * numComponents;
		int count = region.width * numComponents;
		int mask = (1 << bitsPerComponent) - 1;
		for (int i = 0; i < count; i++) {
			long bit = (long) (first + i) * bitsPerComponent;
			int index = (int) (bit >> 3);
			int value;
			// Sample positions are counted in bits. With 2 bits per sample, sample 5 starts at bit
			// 10: byte 1, shifted right by 8 - 2 - 2 = 4 and masked with 3. 16-bit samples are
			// read big-endian.
			if (bitsPerComponent == 16)
				value = ((row[index] & 0xFF) << 8) | (row[index + 1] & 0xFF);
			else if (bitsPerComponent == 8)
				value = row[index] & 0xFF;
			else
				value = ((row[index] & 0xFF) >> (8 - bitsPerComponent - (int) (bit & 7))) & mask;
			pixels[offset + i] = value;
		}
	}

	public int readLines(int[] pixels, int offset, int maxNumLines) throws PDFException {
		// Lines past the region's height are not read, and a negative remainder returns 0.
		int lines = Math.min(maxNumLines, region.height - rowsRead);
		for (int i = 0; i < lines; i++) {
			readLine(pixels, offset);
			offset += region.width * numComponents;
		}
		return Math.max(0, lines);
	}

	/**
	 * Skips the rows above the region; only rows below the ones already read can be reached.
	 */
	public void setRegion(Rectangle rect) throws PDFException {
		// The requested rectangle is clamped to the image.
		region = rect.intersection(new Rectangle(width, height));
		for (int y = 0; y < region.y; y++)
			readRow();
		rowsRead = 0;
	}

	public int getNumComponents() {
		return numComponents;
	}

	public int getBitsPerComponent() {
		return bitsPerComponent;
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			// Nothing is left to read from it.
		}
	}

	public int getHeight() {
		// Width and height report the region, not the full image.
		return region.height;
	}

	public int getWidth() {
		return region.width;
	}
}
