/*
 * Converts DeviceN colors by clamping each tint, passing the tints through the tint transform and
 * letting the alternate space turn the result into an sRGB color. The component count is the
 * number of colorant names.
 */
package com.solvalio.pdfViewer.color;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdfViewer.function.PdfFunction;

import java.awt.Color;

/**
 * DeviceN: one tint per named colorant, turned into a color of the alternate space by the tint
 * transform.
 */
public class DeviceNColorSpace extends PdfColorSpace {
	private PdfArray colorants;
	private PdfColorSpace alternate;
	private PdfFunction tintTransform;

	public DeviceNColorSpace(PdfArray colorants, PdfColorSpace alternate, PdfFunction tintTransform) {
		this.colorants = colorants;
		this.alternate = alternate;
		this.tintTransform = tintTransform;
	}

	public String getName() {
		return "DeviceN";
	}

	public PdfColorSpace getAlternate() {
		return alternate;
	}

	public int getNumComponents() {
		// One component per colorant name, so [/Cyan /Spot] gives 2.
		return colorants.size();
	}

	public Color toColor(float[] components) {
		// TintUtil clamps each tint to 0..1 and counts missing ones as 0.
		return TintUtil.toColor(components, getNumComponents(), alternate, tintTransform);
	}

	/**
	 * The initial tints are full colorant.
	 */
	public float[] getDefaultColor() {
		// Unlike the base default of zeros, every tint starts at 1.
		float[] tints = new float[getNumComponents()];
		java.util.Arrays.fill(tints, 1f);
		return tints;
	}
}
