/*
 * Helpers shared by the CIE based spaces: reading a three-number point with a fallback, and
 * turning XYZ relative to a white and black point into an sRGB Color.
 */
package com.solvalio.pdfViewer.color;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.Color;

/**
 * Conversion of CIE XYZ values, relative to a white point, to sRGB; shared by the CIE based spaces.
 */
class CieUtil {
	static final float[] D65 = { 0.9505f, 1f, 1.089f };

	static float[] toPoint(PdfArray array, float[] def) {
		if (array == null || array.size() < 3)
			return def;
		return new float[] { PdfUtil.toFloat(array.getEntry(0)), PdfUtil.toFloat(array.getEntry(1)), PdfUtil.toFloat(array.getEntry(2)) };
	}

	/**
	 * Scales XYZ from the given white point to D65 (von Kries on XYZ), lifts the black point to zero
	 * and converts with the sRGB matrix and transfer curve.
	 */
	static Color xyzToColor(float[] xyz, float[] white, float[] black) {
		float[] v = new float[3];
		for (int i = 0; i < 3; i++) {
			// A white component at or below zero is taken as 1.
			float w = white[i] <= 0f ? 1f : white[i];
			float bk = black != null ? black[i] : 0f;
			// When white equals black, the black point is ignored to avoid dividing by zero.
			float rel = (w - bk) == 0f ? xyz[i] / w : (xyz[i] - bk) / (w - bk);
			v[i] = rel * D65[i];
		}
		// XYZ equal to the white point gives rel 1 and v equal to D65, so r, g and b each come out
		// at about 1, which is white.
		float r = 3.2406f * v[0] - 1.5372f * v[1] - 0.4986f * v[2];
		float g = -0.9689f * v[0] + 1.8758f * v[1] + 0.0415f * v[2];
		float b = 0.0557f * v[0] - 0.2040f * v[1] + 1.0570f * v[2];
		return new Color(gammaEncode(r), gammaEncode(g), gammaEncode(b));
	}

	private static float gammaEncode(float c) {
		if (c <= 0f)
			return 0f;
		if (c >= 1f)
			return 1f;
		if (c <= 0.0031308f)
			return 12.92f * c;
		return (float) (1.055 * Math.pow(c, 1 / 2.4) - 0.055);
	}
}
