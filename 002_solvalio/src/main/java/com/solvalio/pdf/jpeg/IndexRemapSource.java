/*
 * Expands a one-component source of palette indexes into three 8-bit samples per pixel, looking
 * each index up in three parallel tables. The region and size are those of the wrapped source.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;

import java.awt.Rectangle;

/**
 * Turns the palette indexes of an indexed image into 8-bit red, green and blue samples.
 */
public class IndexRemapSource implements ImageSource {
	private ImageSource source;
	private byte[] reds;
	private byte[] greens;
	private byte[] blues;
	private int[] indices;
	private int rowsRead;

	public IndexRemapSource(ImageSource source, byte[] reds, byte[] greens, byte[] blues) {
		this.source = source;
		this.reds = reds;
		this.greens = greens;
		this.blues = blues;
		// The buffer holds one int per pixel, so the wrapped source must deliver a single
		// component.
		indices = new int[source.getWidth()];
	}

	public void readLine(int[] pixels, int offset) throws PDFException {
		source.readLine(indices, 0);
		for (int i = 0; i < indices.length; i++) {
			// Indexes out of range are clamped to the table: with 256 entries, -1 becomes 0 and
			// 300 becomes 255. The & 0xFF turns the signed bytes into 0–255.
			int index = Math.max(0, Math.min(reds.length - 1, indices[i]));
			pixels[offset++] = reds[index] & 0xFF;
			pixels[offset++] = greens[index] & 0xFF;
			pixels[offset++] = blues[index] & 0xFF;
		}
		rowsRead++;
	}

	public int readLines(int[] pixels, int offset, int maxNumLines) throws PDFException {
		int lines = Math.min(maxNumLines, getHeight() - rowsRead);
		for (int i = 0; i < lines; i++) {
			readLine(pixels, offset);
			offset += getWidth() * 3;
		}
		return lines;
	}

	public void setRegion(Rectangle rect) throws PDFException {
		source.setRegion(rect);
		// The buffer follows the region's width, and rowsRead restarts so that readLines counts
		// from the region's top.
		indices = new int[source.getWidth()];
		rowsRead = 0;
	}

	public int getNumComponents() {
		return 3;
	}

	public int getBitsPerComponent() {
		return 8;
	}

	public void close() {
		source.close();
	}

	public int getHeight() {
		return source.getHeight();
	}

	public int getWidth() {
		return source.getWidth();
	}
}
