/*
 * Wraps an optional underlying space for uncolored patterns. Without one the space has zero
 * components and an empty default color, and it converts to black. With one, every color operation
 * is delegated to it.
 */
package com.solvalio.pdfViewer.color;

import java.awt.Color;

/**
 * Pattern: the paint comes from a pattern resource. An uncolored tiling pattern also takes a color
 * of the underlying space, which is what toColor converts.
 */
public class PatternColorSpace extends PdfColorSpace {
	private PdfColorSpace underlying;

	public PatternColorSpace(PdfColorSpace underlying) {
		this.underlying = underlying;
	}

	public PdfColorSpace getUnderlying() {
		return underlying;
	}

	public String getName() {
		return "Pattern";
	}

	public int getNumComponents() {
		return underlying == null ? 0 : underlying.getNumComponents();
	}

	public Color toColor(float[] components) {
		// A space without an underlying space carries no components, so no color can be computed
		// from them.
		if (underlying == null)
			return Color.BLACK;
		return underlying.toColor(components);
	}

	public float[] getDefaultColor() {
		return underlying == null ? new float[0] : underlying.getDefaultColor();
	}
}
