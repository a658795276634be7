/*
 * Converts components through a Java ICC_ColorSpace built from an embedded profile. The shared
 * instance has no profile and defers to the CMYK device space. Components are clamped to each
 * profile component's own range before conversion, and the result is the sRGB color
 * ICC_ColorSpace.toRGB gives.
 */
package com.solvalio.pdfViewer.color;

import java.awt.Color;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * ICCBased: colors are converted through the embedded profile. The shared instance has no profile
 * and stands for the default CMYK conversion, used where a CMYK color is given without a space.
 */
public class IccColorSpace extends PdfColorSpace {
	private static final IccColorSpace instance = new IccColorSpace(null);

	private ICC_ColorSpace iccSpace;

	public IccColorSpace(ICC_Profile profile) {
		if (profile != null)
			iccSpace = new ICC_ColorSpace(profile);
	}

	public static IccColorSpace getInstance() {
		return instance;
	}

	/**
	 * The Java color space of the profile; null for the shared profile-less instance.
	 */
	public ICC_ColorSpace getIccColorSpace() {
		return iccSpace;
	}

	public String getName() {
		return "ICCBased";
	}

	public int getNumComponents() {
		if (iccSpace == null)
			return 4;
		return iccSpace.getNumComponents();
	}

	public Color toColor(float[] components) {
		if (iccSpace == null)
			return CmykColorSpace.getInstance().toColor(components);

		int n = iccSpace.getNumComponents();
		float[] values = new float[n];
		for (int i = 0; i < n; i++) {
			float min = iccSpace.getMinValue(i);
			float max = iccSpace.getMaxValue(i);
			// A null or short array gives the component its minimum. Each value is clamped to
			// [min, max], so 1.2 in a 0..1 component becomes 1.0.
			float v = (components != null && i < components.length) ? components[i] : min;
			values[i] = Math.max(min, Math.min(max, v));
		}
		// toRGB returns sRGB values in 0..1, which the Color constructor takes directly.
		float[] rgb = iccSpace.toRGB(values);
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	public float[] getDefaultColor() {
		if (iccSpace == null)
			return CmykColorSpace.getInstance().getDefaultColor();
		// black: every component at its minimum, except CMYK black ink
		float[] values = new float[getNumComponents()];
		if (values.length == 4)
			values[3] = 1f;
		return values;
	}
}
