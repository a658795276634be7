/*
 * Base class of the color spaces: subclasses supply the name, the component count and toColor, and
 * the rest derives from toColor. Single colors go through toColor to a packed ARGB int. The bulk
 * image conversions walk width × lines pixels, scale each pixel's samples by the bit depth into
 * one reused float array through sampleToRGB, and write RGB bytes, ARGB ints, gray bytes or CMYK
 * bytes. Subclasses whose samples are not fractions, such as IndexedColorSpace, override
 * sampleToRGB.
 */
package com.solvalio.pdfViewer.color;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;

/**
 * Base of the PDF color spaces. Each space knows its number of components, its PDF name, and how to
 * turn component values into an sRGB color.
 */
public abstract class PdfColorSpace implements ColorConverter {

	/**
	 * The space of the colours the bulk conversions produce (sRGB).
	 */
	public static final ColorSpace MAPPED_SPACE = ColorSpace.getInstance(ColorSpace.CS_sRGB);

	/**
	 * The PDF name of the space family, for example DeviceRGB or ICCBased.
	 */
	public abstract String getName();

	public abstract int getNumComponents();

	public abstract Color toColor(float[] components);

	public int toRGB(float[] components) {
		// getRGB packs the color as 0xAARRGGBB with the Color's alpha.
		return toColor(components).getRGB();
	}

	public int toRGB(int[] samples) {
		// Samples are taken as 8-bit: 255 becomes 1.0 and 128 about 0.502.
		float[] components = new float[samples.length];
		for (int i = 0; i < samples.length; i++)
			components[i] = samples[i] / 255f;
		return toRGB(components);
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
		// Only ColorSpaceFamily overrides this and returns itself.
		return null;
	}

	/**
	 * The color a cs or CS operator selects: black in the device spaces.
	 */
	public float[] getDefaultColor() {
		// One zero per component. Separation, DeviceN, Lab, ICC and Pattern override it.
		return new float[getNumComponents()];
	}

	/**
	 * Clamps a component to 0..1; a missing component counts as 0.
	 */
	protected static float component(float[] components, int index) {
		if (components == null || index >= components.length)
			return 0f;
		float v = components[index];
		// NaN fails every comparison, so it is tested explicitly and becomes 0. For example, -0.2
		// gives 0 and 1.5 gives 1.
		if (v < 0f || Float.isNaN(v))
			return 0f;
		if (v > 1f)
			return 1f;
		return v;
	}

	/**
	 * The packed 0xAARRGGBB colour of the image pixel whose samples start at samples[offset]:
	 * getNumComponents() samples of bitsPerComponent bits, each scaled to 0..1.
	 * 
	 * @param comps room for getNumComponents() values
	 */
	protected int sampleToRGB(int[] samples, int offset, int bitsPerComponent, float[] comps) {
		// 8 bits give 255, 1 bit gives 1 and 16 bits give 65535, so the top sample value always
		// maps to 1.0.
		float max = (1 << bitsPerComponent) - 1;
		// comps has getNumComponents() slots, so that many samples are read from offset.
		for (int c = 0; c < comps.length; c++)
			comps[c] = samples[offset + c] / max;
		return toRGB(comps);
	}

	/**
	 * Converts width x lines pixels of image samples to 8-bit red, green and blue, three bytes a
	 * pixel from rgb[offset] on.
	 */
	public void toRgb(int[] samples, int width, int lines, int bitsPerComponent, byte[] rgb, int offset) {
		int n = getNumComponents();
		float[] comps = new float[n];
		// Samples hold n ints per pixel with no row padding, so pixel p starts at p·n, and rgb
		// needs 3·pixels bytes after offset.
		int pixels = width * lines;
		for (int p = 0; p < pixels; p++) {
			int c = sampleToRGB(samples, p * n, bitsPerComponent, comps);
			// Each shift followed by the byte cast keeps one channel: red, green, blue.
			rgb[offset++] = (byte) (c >> 16);
			rgb[offset++] = (byte) (c >> 8);
			rgb[offset++] = (byte) c;
		}
	}

	/**
	 * Converts width x lines pixels of image samples to packed 0xFFRRGGBB ints from
	 * argb[offset] on.
	 */
	public void toRgbInts(int[] samples, int width, int lines, int bitsPerComponent, int[] argb, int offset) {
		int n = getNumComponents();
		float[] comps = new float[n];
		int pixels = width * lines;
		for (int p = 0; p < pixels; p++)
			argb[offset++] = sampleToRGB(samples, p * n, bitsPerComponent, comps) | 0xFF000000;
	}

	/**
	 * Converts width x lines pixels of image samples to 8-bit gray (the luminance of their
	 * colour), one byte a pixel from gray[offset] on.
	 */
	public void toGray(int[] samples, int width, int lines, int bitsPerComponent, byte[] gray, int offset) {
		int n = getNumComponents();
		float[] comps = new float[n];
		int pixels = width * lines;
		for (int p = 0; p < pixels; p++) {
			int c = sampleToRGB(samples, p * n, bitsPerComponent, comps);
			// Weights of 0.299, 0.587 and 0.114 scaled by 1000, with +500 to round. Pure red 255
			// gives (76245 + 500) / 1000 = 76.
			int luma = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF) + 500) / 1000;
			gray[offset++] = (byte) luma;
		}
	}

	/**
	 * Converts width x lines pixels of image samples to 8-bit cyan, magenta, yellow and black,
	 * four bytes a pixel from cmyk[offset] on: through the CMYK profile when there is one, else
	 * with {@link CmykColorSpace#toCmyk(float[])}.
	 */
	public void toCmyk(int[] samples, int width, int lines, int bitsPerComponent, byte[] cmyk, int offset, ICC_ColorSpace cmykSpace) {
		int n = getNumComponents();
		float[] comps = new float[n];
		float[] rgb = new float[3];
		int pixels = width * lines;
		for (int p = 0; p < pixels; p++) {
			// The pixel goes through sRGB first, so the CMYK comes from the converted color, not
			// from the original components.
			int c = sampleToRGB(samples, p * n, bitsPerComponent, comps);
			rgb[0] = ((c >> 16) & 0xFF) / 255f;
			rgb[1] = ((c >> 8) & 0xFF) / 255f;
			rgb[2] = (c & 0xFF) / 255f;
			// ICC_ColorSpace.fromRGB takes sRGB values in 0..1. Each output is clamped and scaled,
			// so 0.5 becomes round(127.5) = 128.
			float[] out = cmykSpace != null ? cmykSpace.fromRGB(rgb) : CmykColorSpace.toCmyk(rgb);
			for (int i = 0; i < 4; i++)
				cmyk[offset++] = (byte) Math.round(Math.max(0f, Math.min(1f, out[i])) * 255f);
		}
	}

	public String toString() {
		return getDescription();
	}
}
