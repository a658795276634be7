/*
 * Expands palette indices from an underlying source into the components of the palette's base
 * color space, one line at a time. Each line is read into a reusable index buffer sized to the
 * source width. Each index is then replaced by its colorComps bytes from the lookup table, giving
 * 8-bit output.
 */
package com.solvalio.pdfViewer.decode;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdfViewer.color.IndexedColorSpace;

import java.awt.Rectangle;

public class IndexedPixelSource implements ImageSource {

	private ImageSource source;
	private IndexedColorSpace palette;

	private int[] indices;

	public IndexedPixelSource(ImageSource source, IndexedColorSpace palette) {
		this.source = source;
		this.palette = palette;

		this.indices = new int[source.getWidth()];
	}

	@Override
	public void readLine(int[] pixels, int offset) throws PDFException {
		source.readLine(indices, 0);

		byte[] pal = palette.getLookupTable();
		int colorComps = palette.getBaseColorSpace().getNumComponents();
		int max = pal.length - colorComps;

		for (int i = 0; i < indices.length; ++i) {
			// Indices are scaled by the component count; for example, index 3 with RGB starts at
			// byte 9. An offset at or past the start of the last entry is pinned to that entry, so
			// larger indices take its color.
			int palOff = indices[i] * colorComps;
			if (palOff >= max) {
				palOff = max;
			}

			for (int j = 0; j < colorComps; ++j) {
				pixels[offset++] = pal[palOff + j] & 0xff;
			}
		}
	}

	@Override
	public int readLines(int[] pixels, int offset, int maxNumLines) throws PDFException {
		for (int i = maxNumLines; i > 0; --i) {
			readLine(pixels, offset);
			// Advances by width times base components, because each pixel writes that many values
			// and there is no alpha slot.
			offset += getWidth() * palette.getBaseColorSpace().getNumComponents();
		}
		return maxNumLines;
	}

	@Override
	public void setRegion(Rectangle rect) throws PDFException {
		source.setRegion(rect);
		// The index buffer must match the width the source now reads (the region, narrowed by the
		// source to the image), since readLine fills one entry per index.
		indices = new int[source.getWidth()];
	}

	@Override
	public int getNumComponents() {
		return palette.getBaseColorSpace().getNumComponents();
	}

	@Override
	public int getBitsPerComponent() {
		return 8;
	}

	@Override
	public void close() {
	}

	@Override
	public int getHeight() {
		return source.getHeight();
	}

	@Override
	public int getWidth() {
		return source.getWidth();
	}
}
