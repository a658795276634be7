/*
 * Pairs a decoded PDF image with the ImageParams to apply when it is re-encoded; both are set once
 * and only read back.
 */
package com.solvalio.image.encode;

import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.settings.ImageParams;

/**
 * An image to re-encode and how.
 */
public class ImageRequest {
	private PdfImage image;
	private ImageParams params;

	public ImageRequest(PdfImage image, ImageParams params) {
		this.image = image;
		this.params = params;
	}

	public PdfImage getImage() {
		return image;
	}

	public ImageParams getParams() {
		return params;
	}
}
