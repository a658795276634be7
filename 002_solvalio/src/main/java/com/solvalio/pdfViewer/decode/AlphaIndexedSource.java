package com.solvalio.pdfViewer.decode;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.jpeg.AlphaMapper;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdfViewer.color.IndexedColorSpace;

import java.awt.Rectangle;

/**
 * Expands palette indices into base colour components plus one alpha value per pixel, all 0-255
 * ints.
 */
public class AlphaIndexedSource implements ImageSource {
	private ImageSource source;
	private IndexedColorSpace palette;
	private AlphaMapper mapper;

	private int[] indices;
	private int[] alphas;

	public AlphaIndexedSource(ImageSource source, IndexedColorSpace palette, AlphaMapper mapper) {
		this.source = source;
		this.palette = palette;
		this.mapper = mapper;

		// Both buffers hold one row and are reallocated when setRegion changes the row width.
		this.indices = new int[source.getWidth()];
		this.alphas = new int[source.getWidth()];
	}

	@Override
	public void readLine(int[] pixels, int offset) throws PDFException {
		source.readLine(indices, 0);

		byte[] pal = palette.getLookupTable();
		int colorComps = palette.getBaseColorSpace().getNumComponents();
		int max = pal.length - colorComps;
		// Alpha is mapped from the raw indices, not from the looked-up colours.
		mapper.map(indices, 0, alphas, 0);

		for (int i = 0; i < indices.length; ++i) {
			int palOff = indices[i] * colorComps;
			if (palOff >= pal.length) {
				palOff = max;
			}

			for (int j = 0; j < colorComps; ++j) {
				// Each pixel writes colorComps colour values then one alpha, so an RGB base gives
				// 4 ints per pixel.
				pixels[offset++] = pal[palOff + j] & 0xff;
			}

			pixels[offset++] = alphas[i];
		}
	}

	@Override
	public int readLines(int[] pixels, int offset, int maxNumLines) throws PDFException {
		for (int i = maxNumLines; i > 0; --i) {
			// Each row advances the output by width times (colour components + 1); for width 10
			// over RGB that is 40.
			readLine(pixels, offset);
			// This works out the offset for the pixels array in the case of an alpha, we need to account for it in the
			// number of comps
			offset += getWidth() * getNumComponents();
		}
		return maxNumLines;
	}

	@Override
	public void setRegion(Rectangle rect) throws PDFException {
		source.setRegion(rect);
		// The row buffers must match the width the source now reads (the region, narrowed by the
		// source to the image), since readLine fills one entry per index the source returns.
		indices = new int[source.getWidth()];
		alphas = new int[source.getWidth()];
	}

	@Override
	public int getNumComponents() {
		// Each pixel may be some other number depending on number of comps and alpha(1).
		return palette.getBaseColorSpace().getNumComponents() + 1;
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
