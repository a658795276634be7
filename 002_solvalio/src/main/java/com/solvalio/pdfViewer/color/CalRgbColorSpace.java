/*
 * Turns three CalRGB components into an sRGB Color: each is raised to its own gamma, the matrix
 * mixes them into XYZ, and CieUtil converts that relative to the white and black points.
 */
package com.solvalio.pdfViewer.color;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.Color;

/**
 * CalRGB: components A, B and C are raised to their gammas and mixed by the matrix into XYZ.
 */
public class CalRgbColorSpace extends PdfColorSpace {
	private float[] whitePoint;
	private float[] blackPoint;
	/**
	 * Defaults are gamma 1 for each component and the identity matrix, so a space with neither
	 * entry passes A, B and C straight through as X, Y and Z.
	 */
	private float[] gamma = { 1f, 1f, 1f };
	private float[] matrix = { 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f };

	public CalRgbColorSpace(PdfArray whitePointArray, PdfArray blackPointArray, PdfArray gammaObj, PdfArray matrixObj) {
		whitePoint = CieUtil.toPoint(whitePointArray, CieUtil.D65);
		blackPoint = CieUtil.toPoint(blackPointArray, new float[3]);
		if (gammaObj != null) {
			// Only as many entries as the array holds are read, up to three, so a short array
			// keeps the defaults for the rest; the matrix loop does the same up to nine.
			for (int i = 0; i < 3 && i < gammaObj.size(); i++)
				gamma[i] = PdfUtil.toFloat(gammaObj.getEntry(i));
		}
		if (matrixObj != null) {
			for (int i = 0; i < 9 && i < matrixObj.size(); i++)
				matrix[i] = PdfUtil.toFloat(matrixObj.getEntry(i));
		}
	}

	public String getName() {
		return "CalRGB";
	}

	public int getNumComponents() {
		return 3;
	}

	public ColorSpaceFamily getFamily() {
		return RgbColorSpace.getInstance();
	}

	public Color toColor(float[] components) {
		float a = (float) Math.pow(component(components, 0), gamma[0]);
		float b = (float) Math.pow(component(components, 1), gamma[1]);
		float c = (float) Math.pow(component(components, 2), gamma[2]);
		// The matrix is given column by column: X = XA*A + XB*B + XC*C
		float x = matrix[0] * a + matrix[3] * b + matrix[6] * c;
		float y = matrix[1] * a + matrix[4] * b + matrix[7] * c;
		float z = matrix[2] * a + matrix[5] * b + matrix[8] * c;
		return CieUtil.xyzToColor(new float[] { x, y, z }, whitePoint, blackPoint);
	}
}
