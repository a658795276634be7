/*
 * Converts DeviceCMYK values to Color with a plain formula and back again with toCmyk. One shared
 * instance serves both directions, and a nested Java ColorSpace wraps the same two formulas so AWT
 * colours in CMYK convert the same way, with XYZ going through sRGB.
 */
package com.solvalio.pdfViewer.color;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * DeviceCMYK: cyan, magenta, yellow and black, each 0..1. Without a printer profile the colors are
 * converted with the plain formula red = 1 - min(1, cyan + black), and so on.
 */
public class CmykColorSpace extends ColorSpaceFamily {
	private static final CmykColorSpace instance = new CmykColorSpace();

	public static CmykColorSpace getInstance() {
		return instance;
	}

	public String getName() {
		return "DeviceCMYK";
	}

	public int getNumComponents() {
		return 4;
	}

	public Color toColor(float[] components) {
		float k = component(components, 3);
		// Black is added to each ink and capped at 1: cyan 0.2 with black 0.5 gives red 1 - 0.7 =
		// 0.3.
		float r = 1f - Math.min(1f, component(components, 0) + k);
		float g = 1f - Math.min(1f, component(components, 1) + k);
		float b = 1f - Math.min(1f, component(components, 2) + k);
		return new Color(r, g, b);
	}

	/**
	 * The printer profile the CMYK values are converted with; null, none is shipped.
	 */
	public java.awt.color.ICC_ColorSpace getIccColorSpace() {
		return null;
	}

	/**
	 * Black in CMYK is all black ink: 0 0 0 1.
	 */
	public float[] getDefaultColor() {
		return new float[] { 0f, 0f, 0f, 1f };
	}

	/**
	 * Turns red, green and blue (0..1) into cyan, magenta, yellow and black, taking as much black as
	 * the darkest channel allows.
	 */
	public static float[] toCmyk(float[] rgb) {
		float c = 1f - component(rgb, 0);
		float m = 1f - component(rgb, 1);
		float y = 1f - component(rgb, 2);
		// Black takes the part common to the three inks and the rest is rescaled: RGB 0.2, 0.2,
		// 0.2 gives inks of 0.8 each, so the result is CMYK 0, 0, 0, 0.8.
		float k = Math.min(c, Math.min(m, y));
		// Pure black returns early, since 1 - k would be zero below.
		if (k >= 1f)
			return new float[] { 0f, 0f, 0f, 1f };
		return new float[] { (c - k) / (1f - k), (m - k) / (1f - k), (y - k) / (1f - k), k };
	}

	private static final ColorSpace javaSpace = new JavaCmykSpace();

	/**
	 * The same conversion as a Java color space of type CMYK, always the same instance, for
	 * java.awt.Color values in CMYK.
	 */
	public ColorSpace getColorSpace() {
		return javaSpace;
	}

	private static class JavaCmykSpace extends ColorSpace {
		private static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

		JavaCmykSpace() {
			super(ColorSpace.TYPE_CMYK, 4);
		}

		public float[] toRGB(float[] cmyk) {
			Color c = CmykColorSpace.getInstance().toColor(cmyk);
			// Passing null makes getRGBColorComponents allocate a new array.
			return c.getRGBColorComponents(null);
		}

		public float[] fromRGB(float[] rgb) {
			return toCmyk(rgb);
		}

		public float[] toCIEXYZ(float[] cmyk) {
			return SRGB.toCIEXYZ(toRGB(cmyk));
		}

		public float[] fromCIEXYZ(float[] xyz) {
			return fromRGB(SRGB.fromCIEXYZ(xyz));
		}
	}
}
