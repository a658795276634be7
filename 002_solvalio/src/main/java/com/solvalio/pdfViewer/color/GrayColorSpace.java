/*
 * Shared DeviceGray singleton that turns one clamped component into an sRGB color with equal
 * channels.
 */
package com.solvalio.pdfViewer.color;

import java.awt.Color;

/**
 * DeviceGray: one component, 0 is black and 1 is white.
 */
public class GrayColorSpace extends ColorSpaceFamily {
	private static final GrayColorSpace instance = new GrayColorSpace();

	public static GrayColorSpace getInstance() {
		return instance;
	}

	public String getName() {
		return "DeviceGray";
	}

	public int getNumComponents() {
		return 1;
	}

	public Color toColor(float[] components) {
		// 0.5 gives Color(0.5, 0.5, 0.5), about 128 per channel. 1.3 gives white, and a missing
		// component gives black.
		float g = component(components, 0);
		return new Color(g, g, g);
	}
}
