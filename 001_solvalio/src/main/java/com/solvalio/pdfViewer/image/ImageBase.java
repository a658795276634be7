/*
 * Wraps a subclass's size-aware decoding so that a failed decode is logged and yields a blank
 * image, and gives subclasses Decode-array remapping of raw samples.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.logging.PrintLogger;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Base of the image decoders that render their image at a requested size: a subclass decodes in
 * {@link #renderImage(int, int)}, shrinking the image when both requested dimensions are smaller
 * than its own.
 */
public abstract class ImageBase extends ImageDecoder {

	/**
	 * Decodes the image, scaled down to dW x dH when both are smaller than the image.
	 */
	protected abstract BufferedImage renderImage(int dW, int dH) throws PDFException;

	/**
	 * The image rendered at the given size; an image that cannot be decoded gives a transparent
	 * image of that size, so the page is drawn without it.
	 */
	public BufferedImage getImage(int width, int height) {
		try {
			return renderImage(width, height);
		} catch (PDFException e) {
			PrintLogger.log(e, "Error decoding image: ");
		} catch (RuntimeException e) {
			PrintLogger.log(e, "Error decoding image: ");
		}
		// Both PDF and runtime failures end here, with a transparent image kept at least 1 by 1
		// because BufferedImage rejects zero or negative sizes.
		return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Maps every sample of the raster through the Decode array: a sample s of maxVal = 2^bits - 1
	 * becomes (Dmin + s * (Dmax - Dmin) / maxVal) * maxVal, so [1 0] inverts it.
	 * 
	 * @param raster the samples, changed in place
	 * @param decode the Decode array, a pair for each component
	 * @param numComponents the number of components the Decode array covers
	 * @param bitsPerComponent the bits of each sample
	 */
	protected void applyDecode(WritableRaster raster, double[] decode, int numComponents, int bitsPerComponent) {
		int maxVal = (1 << bitsPerComponent) - 1;
		// Only the bands covered by all three of the component count, the raster and the Decode
		// pairs are mapped; any other band is left as it is.
		int bands = Math.min(Math.min(numComponents, raster.getNumBands()), decode.length / 2);
		int[] row = new int[raster.getWidth()];
		for (int b = 0; b < bands; b++) {
			double min = decode[b * 2];
			double scale = decode[b * 2 + 1] - min;
			for (int y = 0; y < raster.getHeight(); y++) {
				raster.getSamples(0, y, raster.getWidth(), 1, b, row);
				for (int x = 0; x < row.length; x++) {
					// With 8 bits and Decode [1 0], min is 1 and scale is -1: sample 0 gives (1 +
					// 0) * 255 = 255 and sample 255 gives 0. Results are rounded and clamped to
					// 0..maxVal.
					int v = (int) Math.round((min + row[x] * scale / maxVal) * maxVal);
					row[x] = Math.max(0, Math.min(maxVal, v));
				}
				raster.setSamples(0, y, raster.getWidth(), 1, b, row);
			}
		}
	}
}
