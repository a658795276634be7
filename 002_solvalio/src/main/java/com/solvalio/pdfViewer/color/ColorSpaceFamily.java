/*
 * Base for the device spaces, each of which reports itself as its own family.
 */
package com.solvalio.pdfViewer.color;

/**
 * A device color space: gray, RGB or CMYK. Its family is itself.
 */
public abstract class ColorSpaceFamily extends PdfColorSpace {

	public ColorSpaceFamily getFamily() {
		return this;
	}
}
