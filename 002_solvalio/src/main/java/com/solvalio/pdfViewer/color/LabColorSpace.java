/*
 * Converts L*a*b* to CIE XYZ relative to the white point, then passes XYZ with the white and black
 * points to CieUtil for the sRGB color. L* is clamped to 0..100, and a* and b* to their ranges,
 * before conversion.
 */
package com.solvalio.pdfViewer.color;

import java.awt.Color;

/**
 * CIE L*a*b*: L* from 0 to 100, a* and b* within their ranges (-100..100 by default).
 */
public class LabColorSpace extends PdfColorSpace {
	private float[] whitePoint;
	private float[] blackPoint;
	/**
	 * These defaults are replaced only when the factory found a Range of at least four numbers.
	 */
	private float[] rangeA = { -100f, 100f };
	private float[] rangeB = { -100f, 100f };

	public LabColorSpace(float[] whiteXYZ, float[] blackXYZ, float[] rangeA, float[] rangeB) {
		this.whitePoint = whiteXYZ;
		// A missing black point becomes zeros.
		this.blackPoint = blackXYZ != null ? blackXYZ : new float[3];
		if (rangeA != null)
			this.rangeA = rangeA;
		if (rangeB != null)
			this.rangeB = rangeB;
	}

	public String getName() {
		return "Lab";
	}

	public int getNumComponents() {
		return 3;
	}

	public Color toColor(float[] components) {
		// Missing components count as 0.
		float l = components != null && components.length > 0 ? Math.max(0f, Math.min(100f, components[0])) : 0f;
		float a = components != null && components.length > 1 ? Math.max(rangeA[0], Math.min(rangeA[1], components[1])) : 0f;
		float b = components != null && components.length > 2 ? Math.max(rangeB[0], Math.min(rangeB[1], components[2])) : 0f;

		// For L* 100 with a* and b* at 0, m is 1 and inverse(1) is 1, so XYZ equals the white
		// point.
		float m = (l + 16f) / 116f;
		float lx = m + a / 500f;
		float nz = m - b / 200f;
		float x = whitePoint[0] * inverse(lx);
		float y = whitePoint[1] * inverse(m);
		float z = whitePoint[2] * inverse(nz);
		return CieUtil.xyzToColor(new float[] { x, y, z }, whitePoint, blackPoint);
	}

	/**
	 * Cube above 6/29, linear below; 108/841 is 3·(6/29)². For L* 0, m is 4/29, and the linear
	 * branch gives 0, so Y is 0.
	 */
	private static float inverse(float x) {
		if (x >= 6f / 29f)
			return x * x * x;
		return 108f / 841f * (x - 4f / 29f);
	}

	/**
	 * Black: L* 0 with a* and b* at 0, or at the nearest end of their ranges.
	 */
	public float[] getDefaultColor() {
		return new float[] { 0f, Math.max(rangeA[0], Math.min(rangeA[1], 0f)), Math.max(rangeB[0], Math.min(rangeB[1], 0f)) };
	}
}
