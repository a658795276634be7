package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsWrapper;

import java.awt.Rectangle;

/**
 * Image filter that inverts values (255 - value).
 */
public class InvertedImage extends ImageSource2 implements ImageFilter {
	private int width;
	private int height;

	public InvertedImage(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void release() {
		// Nothing to release.
	}

	/**
	 * 
	 * @return this image ready for use in rendering
	 */
	@Override
	public ImageFilter prepareBlock(GraphicsWrapper gc, Rectangle imageRegion, float xScale, float yScale) throws PDFException {
		// There is no per-block state, so the same instance serves as source and filter.
		return this;
	}

	/**
	 *  Return the width of this image.
	 */
	@Override
	public int getWidth() {
		return width;
	}

	/**
	 *  Return the height of this image.
	 */
	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void setRegion(Rectangle region) throws PDFException {
		// The region's size replaces the size given at construction.
		width = region.width;
		height = region.height;
	}

	@Override
	public void invertRows(int[] source, int start_in, int[] dest, int start_out) throws PDFException {
		int k = start_in;
		int l = start_out;
		int i;
		
		for (i = 0; i < Math.min(dest.length - start_out, source.length - start_in); i++) {
			// For example, 0x30 becomes 0xCF; inputs in 0..255 stay in 0..255.
			dest[l] = 0xFF - source[k];
			k++;
			l++;
		}
	}
}
