package com.solvalio.pdfViewer.color;

/**
 * A device color space: gray, RGB or CMYK. Its family is itself.
 */
public abstract class ColorSpaceFamily extends ColorSpace2 {

	public ColorSpaceFamily getFamily() {
		return this;
	}
}
