package com.solvalio.pdfViewer.color;

import java.awt.Color;

/**
 * Base of the PDF color spaces. Each space knows its number of components, its PDF name, and how to
 * turn component values into an sRGB color.
 */
public abstract class ColorSpace2 implements ColorConverter {

	/**
	 * The PDF name of the space family, for example DeviceRGB or ICCBased.
	 */
	public abstract String getName();

	public abstract int getNumComponents();

	public abstract Color toColor(float[] components);

	public int toRGB(float[] components) {
		return toColor(components).getRGB();
	}

	/**
	 * Text shown in messages about this space.
	 */
	public String getDescription() {
		return getName();
	}

	/**
	 * The device space (gray, RGB or CMYK) this space belongs to, or null when it has none.
	 */
	public ColorSpaceFamily getFamily() {
		return null;
	}

	/**
	 * The color a cs or CS operator selects: black in the device spaces.
	 */
	public float[] getDefaultColor() {
		return new float[getNumComponents()];
	}

	/**
	 * Clamps a component to 0..1; a missing component counts as 0.
	 */
	protected static float component(float[] components, int index) {
		if (components == null || index >= components.length)
			return 0f;
		float v = components[index];
		if (v < 0f || Float.isNaN(v))
			return 0f;
		if (v > 1f)
			return 1f;
		return v;
	}

	public String toString() {
		return getDescription();
	}
}
