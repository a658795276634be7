package com.solvalio.pdfViewer.fonts;

/**
 * Font metrics that scale linearly with the size, so that they can be given unrounded.
 */
public interface ScalableMetrics {
	/**
	 * The maximum ascent, not rounded to whole units.
	 */
	float getMaxAscentFloat();
}
