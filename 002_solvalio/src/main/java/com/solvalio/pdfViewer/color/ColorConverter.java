package com.solvalio.pdfViewer.color;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

/**
 * Turns the component values of a color space into Java colors.
 */
public interface ColorConverter {
	/**
	 * Packed ARGB pixels, as returned by Color.getRGB(): red, green and blue in the low three bytes,
	 * alpha in the top byte.
	 */
	public static final ColorModel COLOR_MODEL = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000);

	/**
	 * Number of component values a color of this space has.
	 */
	public int getNumComponents();

	/**
	 * Converts the components (each normally 0..1) to an opaque color.
	 */
	public Color toColor(float[] components);

	/**
	 * Converts the components to a packed 0xAARRGGBB value with full alpha.
	 */
	public int toRGB(float[] components);

	/**
	 * Converts image samples (each 0..255) to a packed 0xAARRGGBB value with full alpha.
	 */
	public int toRGB(int[] samples);
}
