/*
 * Shared conversion for Separation and DeviceN: clamps the first count components into a fresh
 * tint array, evaluates the tint transform, and converts its output in the alternate space.
 */
package com.solvalio.pdfViewer.color;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.function.PdfFunction;

import java.awt.Color;

/**
 * Runs the tint transform of a Separation or DeviceN space.
 */
class TintUtil {
	/**
	 * A transform that fails gives the alternate space's default color (black), so one broken
	 * function does not stop the page.
	 */
	static Color toColor(float[] components, int count, PdfColorSpace alternate, PdfFunction tintTransform) {
		float[] tints = new float[count];
		// Components beyond the array count as 0.
		for (int i = 0; i < count; i++)
			tints[i] = PdfColorSpace.component(components, i);
		try {
			return alternate.toColor(tintTransform.evaluate(tints));
		} catch (PDFException e) {
			return alternate.toColor(alternate.getDefaultColor());
		}
	}
}
