/*
 * Shared DeviceRGB singleton. Each of the three components is clamped independently, so {1, 0.5}
 * gives Color(1, 0.5, 0), with the missing blue as 0.
 */
package com.solvalio.pdfViewer.color;

import java.awt.Color;

/**
 * DeviceRGB: red, green and blue, each 0..1.
 */
public class RgbColorSpace extends ColorSpaceFamily {
	private static final RgbColorSpace instance = new RgbColorSpace();

	public static RgbColorSpace getInstance() {
		return instance;
	}

	public String getName() {
		return "DeviceRGB";
	}

	public int getNumComponents() {
		return 3;
	}

	public Color toColor(float[] components) {
		return new Color(component(components, 0), component(components, 1), component(components, 2));
	}
}
