/*
 * Converts one tint through the tint transform into a color of the alternate space. The colorant
 * name only feeds the description, so messages read "Separation" followed by the name.
 * ColorSpaceFactory builds it from the four-element Separation array.
 */
package com.solvalio.pdfViewer.color;

import com.solvalio.pdfViewer.function.PdfFunction;

import java.awt.Color;

/**
 * Separation: one tint (0 no colorant, 1 full colorant), turned into a color of the alternate space
 * by the tint transform.
 */
public class SeparationColorSpace extends PdfColorSpace {
	private String colorant;
	private PdfColorSpace alternate;
	private PdfFunction tintTransform;

	public SeparationColorSpace(String colorant, PdfColorSpace alternate, PdfFunction tintTransform) {
		this.colorant = colorant;
		this.alternate = alternate;
		this.tintTransform = tintTransform;
	}

	public String getName() {
		return "Separation";
	}

	public String getDescription() {
		return "Separation " + colorant;
	}

	public PdfColorSpace getAlternate() {
		return alternate;
	}

	public int getNumComponents() {
		return 1;
	}

	public Color toColor(float[] components) {
		// Only the first component is used, clamped to 0..1.
		return TintUtil.toColor(components, 1, alternate, tintTransform);
	}

	/**
	 * The initial tint is full colorant.
	 */
	public float[] getDefaultColor() {
		return new float[] { 1f };
	}
}
